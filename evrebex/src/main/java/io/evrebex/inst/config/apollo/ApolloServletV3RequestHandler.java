/*
 * Servlet request hook, found as a RequestHandler service, that ties Apollo config replay and
 * recording to each HTTP request. After the request context is created, it passes the current
 * trace id and the sp_replay_prepare_dependency header to ApolloConfigHelper.replayConfigs. After
 * the request, it records all configs and stores the batch number in the request attribute
 * configBatchNo. Both steps are skipped when ApolloConfigChecker.unloadApollo returns true.
 */
package io.evrebex.inst.config.apollo;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AutoService generates the META-INF/services entry for RequestHandler, so a ServiceLoader over
 * that interface finds this class.
 */
@AutoService(RequestHandler.class)
public class ApolloServletV3RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {

    @Override
    public String name() {
        return "ServletV3";
    }

    @Override
    public void preHandle(HttpServletRequest request) {
        // Do nothing in preHandle for this handler
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
        if (ApolloConfigChecker.unloadApollo()) {
            LogManager.info("apollo.replay", "Apollo not loaded, skipping replay");
            return;
        }

        // With no current context the record id is null; it is still passed on, as is a missing
        // header.
        String recordId = getRecordIdFromContext();
        String configDependency = request.getHeader("sp_replay_prepare_dependency");

        LogManager.info("apollo.replay", "handleAfterCreateContext - recordId: " + recordId + ", configDependency: " + configDependency);

        // The suppliers return the locals already read here, so replayConfigs sees values fixed at
        // this point.
        ApolloConfigHelper.replayConfigs(() -> recordId, () -> configDependency);
    }

    private static String getRecordIdFromContext() {
        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return null;
        }
        return ctx.getTraceId();
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
        if (postInvalid(request, response)) {
            LogManager.info("apollo.record", "postHandle skipped - request: " + (request != null) +
                ", response: " + (response != null) + ", needRecord: " + ContextManager.needRecord() +
                ", apolloLoaded: " + !ApolloConfigChecker.unloadApollo());
            return;
        }

        // 如果 request 中已有 configBatchNo，优先沿用，确保同一请求使用同一批次
        Object existing = request.getAttribute("configBatchNo");
        // Only a String attribute is adopted; any other non-null value is neither adopted nor
        // replaced below.
        if (existing instanceof String) {
            ApolloConfigExtractor.adoptConfigBatchNo((String) existing);
        }

        LogManager.info("apollo.record", "Starting Apollo config recording...");
        ApolloConfigHelper.recordAllConfigs();

        // 将本次请求使用的 configBatchNo 存入 request attribute
        if (existing == null) {
            // Set only when no attribute existed, so a later postHandle on the same request keeps
            // the first batch number; a null version leaves the attribute unset.
            String configBatchNo = ApolloConfigExtractor.getCurrentRecordConfigVersion();
            if (configBatchNo != null) {
                request.setAttribute("configBatchNo", configBatchNo);
                LogManager.info("apollo.record", "Set request attribute CONFIG_VERSION = " + configBatchNo);
            }
        }
    }

    /**
     * Returns true, meaning skip, for a null request or response or when unloadApollo returns
     * true, logging the reason.
     */
    private boolean postInvalid(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            LogManager.info("apollo.record", "postInvalid: request or response is null");
            return true;
        }
        if (ApolloConfigChecker.unloadApollo()) {
            LogManager.info("apollo.record", "postInvalid: Apollo not loaded");
            return true;
        }
        LogManager.info("apollo.record", "postInvalid checks passed, proceeding to recordAllConfigs");
        return false;
    }
}

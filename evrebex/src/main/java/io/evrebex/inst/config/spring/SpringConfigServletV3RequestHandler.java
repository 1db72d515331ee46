package io.evrebex.inst.config.spring;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handler for Spring config recording and replay in servlet v3 environment.
 */
@AutoService(RequestHandler.class)
public class SpringConfigServletV3RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {
    private static final String LOG_TITLE = "sp.spring.config";

    @Override
    public String name() {
        return "ServletV3";
    }

    @Override
    public void preHandle(HttpServletRequest request) {
        // No pre-processing needed for servlet v3
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
        if (!SpringConfigHelper.hasContext()) {
            return;
        }

        // Get recordId from context
        // Cache traceId to avoid multiple ContextManager accesses
        SpContext ctx = ContextManager.currentContext();
        // The trace id is read once, before replayConfigs, and captured as an effectively final
        // local. The V5 handler instead resolves it inside the supplier.
        String recordId = ctx == null ? null : ctx.getTraceId();

        // Get configBatchNo from header (sp_replay_prepare_dependency)
        String configDependency = request.getHeader("sp_replay_prepare_dependency");

        // Replay configs with both recordId and configDependency
        LogManager.info(LOG_TITLE, "handleAfterCreateContext - recordId: " + recordId + ", configDependency: " + configDependency);
        SpringConfigHelper.replayConfigs(
            () -> recordId,
            () -> configDependency
        );
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
        // Both request and response must be present, or nothing is adopted or recorded.
        if (request == null || response == null) {
            return;
        }

        if (!SpringConfigHelper.hasContext()) {
            return;
        }

        // Priority 1: Adopt request-scoped batchNo if already set
        Object existing = request.getAttribute("configBatchNo");
        // instanceof is false for null, so a batch number is adopted only when a String attribute
        // exists.
        if (existing instanceof String) {
            SpringConfigExtractor.adoptConfigBatchNo((String) existing);
        }

        // Priority 2: Record configs
        SpringConfigHelper.recordAllConfigs();

        // Priority 3: Set request attribute with the current batch number
        if (existing == null) {
            // Reached only when no attribute was present. A non-String attribute is neither
            // adopted nor overwritten.
            String configBatchNo = SpringConfigExtractor.getCurrentRecordConfigVersion();
            if (configBatchNo != null) {
                // A later postHandle for the same request finds this attribute and adopts the same
                // batch number before recording.
                request.setAttribute("configBatchNo", configBatchNo);
            }
        }
    }
}

package io.evrebex.inst.config.spring;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.request.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Request handler for Spring config recording and replay in servlet v5 (Jakarta EE) environment.
 */
@AutoService(RequestHandler.class)
public class SpringConfigServletV5RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {
    @Override
    public String name() {
        return "ServletV5";
    }

    @Override
    public void preHandle(HttpServletRequest request) {
        // No pre-processing needed for servlet v5
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
        if (!SpringConfigHelper.hasContext()) {
            return;
        }

        // Get recordId from context and configBatchNo from header, both resolved lazily
        SpringConfigHelper.replayConfigs(
            () -> {
                // The context is looked up only when the supplier is invoked, not when this method
                // starts.
                SpContext ctx = ContextManager.currentContext();
                return ctx == null ? null : ctx.getTraceId();
            },
            () -> request.getHeader("sp_replay_prepare_dependency")
        );
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }

        if (!SpringConfigHelper.hasContext()) {
            return;
        }

        // Priority 1: Adopt request-scoped batchNo if already set
        Object existing = request.getAttribute("configBatchNo");
        // Adopts only a String attribute; null and other types are skipped.
        if (existing instanceof String) {
            SpringConfigExtractor.adoptConfigBatchNo((String) existing);
        }

        // Priority 2: Record configs
        SpringConfigHelper.recordAllConfigs();

        // Priority 3: Set request attribute with the current batch number
        if (existing == null) {
            // Only when no attribute was present. A non-String attribute is left as is.
            String configBatchNo = SpringConfigExtractor.getCurrentRecordConfigVersion();
            if (configBatchNo != null) {
                // Lets a later postHandle on this request adopt the same batch number.
                request.setAttribute("configBatchNo", configBatchNo);
            }
        }
    }
}

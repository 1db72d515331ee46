/*
 * Connects Nacos config record and replay to jakarta.servlet request handling and mirrors the
 * javax handler step for step. handleAfterCreateContext acts only when replay is needed and the
 * current context has a non-empty trace id. It then takes the batch number from the
 * sp_replay_prepare_dependency header and rebinds config-bound properties, keeping the
 * FieldSnapshot on the request. postHandle records configs once per request, stamps a batch
 * number, and restores the snapshot, so both hooks must run on the same request object in that
 * order.
 */
package io.evrebex.inst.config.nacos;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * RequestHandler that wires Nacos config record/replay to jakarta.servlet
 * HTTP entry. A {@link HttpServletRequest} attribute is used to pass the
 * {@code FieldSnapshot} from handleAfterCreateContext to postHandle.
 */
@AutoService(RequestHandler.class)
public class NacosServletV5RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {

    /**
     * Presence-only marker that makes recording happen at most once per request object.
     */
    private static final String RECORDED_ATTR = "sp.nacos.recorded";
    /**
     * Request attribute holding the non-empty FieldSnapshot until postHandle restores it.
     */
    private static final String SNAPSHOT_ATTR = "sp.nacos.fieldSnapshot";

    @Override
    public String name() {
        return "ServletV5";
    }

    @Override
    public void preHandle(HttpServletRequest request) {
        // No-op: setup happens in handleAfterCreateContext().
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
        // Without replay no snapshot is stored, and postHandle only records.
        if (!ContextManager.needReplay()) {
            return;
        }

        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return;
        }
        String recordId = ctx.getTraceId();
        // A null or empty trace id stops setup before any batch number or rebind is applied.
        if (recordId == null || recordId.isEmpty()) {
            return;
        }

        // Use the batchNo from the sp_replay_prepare_dependency header for replay lookups.
        String configBatchNo = request.getHeader("sp_replay_prepare_dependency");
        // An empty or missing header does not clear a batch number NacosConfigHelper may already
        // hold.
        if (configBatchNo != null && !configBatchNo.isEmpty()) {
            NacosConfigHelper.setReplayBatchNo(configBatchNo);
        }

        NacosReplayState.startReplay(recordId);
        LogManager.info("nacos.replay", "Nacos replay activated (V5) for recordId=" + recordId
                + ", configBatchNo=" + configBatchNo);

        NacosConfigPropertiesRebinder.FieldSnapshot snapshot = NacosConfigPropertiesRebinder.rebindAllWithSnapshot();
        // A null or empty snapshot is not stored, so postHandle restores nothing for this request.
        if (snapshot != null && !snapshot.isEmpty()) {
            request.setAttribute(SNAPSHOT_ATTR, snapshot);
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
        // Record all configs once per request.
        try {
            if (request != null && request.getAttribute(RECORDED_ATTR) == null) {
                // Mark processed before capture so a failure doesn't trigger a second record.
                request.setAttribute(RECORDED_ATTR, Boolean.TRUE);
                Object existing = request.getAttribute("configBatchNo");
                if (existing instanceof String) {
                    // A String batch number set by an earlier hook is passed to the helper before
                    // recording; values of any other type are skipped here and, being non-null,
                    // are not overwritten below.
                    NacosConfigHelper.adoptConfigBatchNo((String) existing);
                }
                NacosConfigHelper.recordAllConfigs();
                // Stamp the current batchNo on the request when no earlier hook set one.
                if (existing == null) {
                    // Example: with no earlier attribute and a current version of B7,
                    // configBatchNo becomes B7; a null version leaves the attribute absent.
                    String batchNo = NacosConfigHelper.getCurrentRecordConfigVersion();
                    if (batchNo != null) {
                        request.setAttribute("configBatchNo", batchNo);
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are logged and swallowed so the restore block below still runs.
            LogManager.warn("nacos.record", "recordAllConfigs (V5) failed: " + e.getMessage());
        }

        try {
            // request may be null, in which case no snapshot is read and only the finally calls
            // run.
            Object snapshot = request != null ? request.getAttribute(SNAPSHOT_ATTR) : null;
            if (snapshot instanceof NacosConfigPropertiesRebinder.FieldSnapshot) {
                NacosConfigPropertiesRebinder.restore((NacosConfigPropertiesRebinder.FieldSnapshot) snapshot);
            }
        } catch (Throwable e) {
            LogManager.warn("nacos.replay", "restore failed: " + e.getMessage());
        } finally {
            // In finally, these calls run even when restore throws.
            NacosReplayState.stopReplay();
            NacosReplayState.cleanup();
        }
    }
}

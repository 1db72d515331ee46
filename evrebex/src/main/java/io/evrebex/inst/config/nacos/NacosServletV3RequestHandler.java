/*
 * Connects Nacos config record and replay to javax.servlet request handling. During replay with a
 * non-empty trace id, handleAfterCreateContext applies a batch number from a request header and
 * rebinds config-bound properties, keeping the returned FieldSnapshot in a request attribute.
 * postHandle then records all configs once per request, stamps a config batch number on the
 * request, and restores the snapshot. Both hooks must therefore run on the same request object, in
 * that order.
 */
package io.evrebex.inst.config.nacos;

import com.google.auto.service.AutoService;

import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.request.RequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RequestHandler that wires Nacos config record/replay to javax.servlet
 * HTTP entry. Same role as {@link NacosServletV5RequestHandler}; the
 * {@code FieldSnapshot} is passed between hooks via a request attribute.
 */
@AutoService(RequestHandler.class)
public class NacosServletV3RequestHandler implements RequestHandler<HttpServletRequest, HttpServletResponse> {

    /**
     * Marks a request whose configs were already recorded; only the attribute's presence is
     * checked, so a repeated postHandle on the same request records nothing.
     */
    private static final String RECORDED_ATTR = "sp.nacos.recorded";
    /**
     * Carries the FieldSnapshot from handleAfterCreateContext to postHandle; it is set only when
     * the snapshot is non-empty.
     */
    private static final String SNAPSHOT_ATTR = "sp.nacos.fieldSnapshot";

    @Override
    public String name() {
        return "ServletV3";
    }

    @Override
    public void preHandle(HttpServletRequest request) {
        // No-op: setup happens in handleAfterCreateContext().
    }

    @Override
    public void handleAfterCreateContext(HttpServletRequest request) {
        // Outside replay nothing is set up, so postHandle finds no snapshot and only records.
        if (!ContextManager.needReplay()) {
            return;
        }

        SpContext ctx = ContextManager.currentContext();
        if (ctx == null) {
            return;
        }
        String recordId = ctx.getTraceId();
        // The trace id serves as the record id, and without one no replay setup happens.
        if (recordId == null || recordId.isEmpty()) {
            return;
        }

        // Use the batchNo from the sp_replay_prepare_dependency header for replay lookups.
        String configBatchNo = request.getHeader("sp_replay_prepare_dependency");
        // An absent or empty header leaves whatever batch number NacosConfigHelper already holds
        // unchanged.
        if (configBatchNo != null && !configBatchNo.isEmpty()) {
            NacosConfigHelper.setReplayBatchNo(configBatchNo);
        }

        NacosReplayState.startReplay(recordId);
        LogManager.info("nacos.replay", "Nacos replay activated for recordId=" + recordId
                + ", configBatchNo=" + configBatchNo);

        NacosConfigPropertiesRebinder.FieldSnapshot snapshot = NacosConfigPropertiesRebinder.rebindAllWithSnapshot();
        // A null or empty snapshot is not stored, so postHandle has nothing to restore.
        if (snapshot != null && !snapshot.isEmpty()) {
            request.setAttribute(SNAPSHOT_ATTR, snapshot);
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response) {
        // Record all configs once per request.
        try {
            if (request != null && request.getAttribute(RECORDED_ATTR) == null) {
                // Set before recording, so even if recording throws, a later postHandle on this
                // request skips it.
                request.setAttribute(RECORDED_ATTR, Boolean.TRUE);
                Object existing = request.getAttribute("configBatchNo");
                // An earlier String value is adopted before recording; a non-String value is
                // neither adopted nor overwritten, because the stamp below runs only when the
                // attribute is absent.
                if (existing instanceof String) {
                    NacosConfigHelper.adoptConfigBatchNo((String) existing);
                }
                NacosConfigHelper.recordAllConfigs();
                // Example: an absent attribute and a current version of B1 leave configBatchNo set
                // to B1, while a null version leaves it unset.
                if (existing == null) {
                    String batchNo = NacosConfigHelper.getCurrentRecordConfigVersion();
                    if (batchNo != null) {
                        request.setAttribute("configBatchNo", batchNo);
                    }
                }
            }
        } catch (Throwable e) {
            // Recording failures are logged and swallowed so that snapshot restore still runs.
            LogManager.warn("nacos.record", "recordAllConfigs (V3) failed: " + e.getMessage());
        }

        try {
            // request is checked for null again here because the recording block above is skipped
            // for a null request.
            Object snapshot = request != null ? request.getAttribute(SNAPSHOT_ATTR) : null;
            if (snapshot instanceof NacosConfigPropertiesRebinder.FieldSnapshot) {
                NacosConfigPropertiesRebinder.restore((NacosConfigPropertiesRebinder.FieldSnapshot) snapshot);
            }
        } catch (Throwable e) {
            LogManager.warn("nacos.replay", "restore failed: " + e.getMessage());
        } finally {
            // Placed in finally so these calls run whether or not restore throws.
            NacosReplayState.stopReplay();
            NacosReplayState.cleanup();
        }
    }
}

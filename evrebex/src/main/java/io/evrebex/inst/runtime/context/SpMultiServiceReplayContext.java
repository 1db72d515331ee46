/*
 * A replay-mode SpContext made only through the static factory: it forwards the trace, span,
 * cluster and replay ids to SpContext and always reports replay, never record.
 */
package io.evrebex.inst.runtime.context;

public class SpMultiServiceReplayContext extends SpContext {

    public static SpMultiServiceReplayContext of(String traceId, String spanId, String clusterId,
            String multiServiceConfigId, String replayId) {
        return new SpMultiServiceReplayContext(traceId, spanId, clusterId, multiServiceConfigId, replayId);
    }

    private SpMultiServiceReplayContext(String traceId, String spanId, String clusterId, String multiServiceConfigId,
            String replayId) {
        super(traceId, spanId, clusterId, replayId);
        // The config id is kept only as an attachment, so readers must look it up by the
        // "sp-ms-config-id" key.
        setAttachment("sp-ms-config-id", multiServiceConfigId);
    }


    @Override
    public boolean isReplay() {
        return true;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

}

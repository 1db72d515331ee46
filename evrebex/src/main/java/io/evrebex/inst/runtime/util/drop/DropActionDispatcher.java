package io.evrebex.inst.runtime.util.drop;

/**
 * Hook that receives each reported drop when invalidation is enabled
 * ({@code sp.drop.tracker.invalidate.enabled=true}).
 */
public interface DropActionDispatcher {

    /**
     * Called on the reporting thread right after the event is merged. Anything it throws is caught
     * and logged by DropTracker.report.
     */
    void onDrop(DropEvent event);
}

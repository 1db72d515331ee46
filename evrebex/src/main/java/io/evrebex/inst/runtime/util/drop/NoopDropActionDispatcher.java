/*
 * Default hook that DropTracker installs, and reinstalls when it is handed null, whose onDrop
 * ignores every event.
 */
package io.evrebex.inst.runtime.util.drop;

/**
 * Default dispatcher that simply swallows events.
 */
final class NoopDropActionDispatcher implements DropActionDispatcher {

    static final NoopDropActionDispatcher INSTANCE = new NoopDropActionDispatcher();

    private NoopDropActionDispatcher() {
    }

    @Override
    public void onDrop(DropEvent event) {
        // no-op
    }
}

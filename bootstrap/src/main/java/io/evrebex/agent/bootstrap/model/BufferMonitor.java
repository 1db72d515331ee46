/*
 * Callbacks a buffer invokes on put, take and full events; EmptyMonitor ignores all three when no
 * monitoring is wanted.
 */
package io.evrebex.agent.bootstrap.model;

public interface BufferMonitor {
    void onPut();

    void onTake();

    void onFull();
    class EmptyMonitor implements BufferMonitor {
        @Override
        public void onPut() {
            return;
        }

        @Override
        public void onTake() {
            return;
        }

        @Override
        public void onFull() {
            return;
        }
    }
}

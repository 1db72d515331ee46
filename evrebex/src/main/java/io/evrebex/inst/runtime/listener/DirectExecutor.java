package io.evrebex.inst.runtime.listener;

import java.util.concurrent.Executor;

/** Runs submitted tasks on the calling thread. */
public enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        // The task runs inline, so any exception it throws reaches the caller.
        command.run();
    }
}

package io.evrebex.inst.runtime.listener;

import io.evrebex.inst.runtime.context.SpContext;

/**
 * Listens for trace context lifecycle events.
 */
public interface ContextListener {

    /** Fired when a context is created. */
    void onCreate(SpContext ctx);

    /** Fired when a context completes. */
    void onComplete(SpContext ctx);
}

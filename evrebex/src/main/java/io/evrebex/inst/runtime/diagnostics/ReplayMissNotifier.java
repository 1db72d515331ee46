package io.evrebex.inst.runtime.diagnostics;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide fan-out point for replay misses.  Each call to {@link #fire(Mocker)}
 * is passed to every registered {@link ReplayMissObserver}.
 *
 * <p>A default observer is pre-installed: {@link CallSiteCollectingObserver},
 * which appends a {@link CallSiteRecord} to the current {@code SpContext}.
 */
public final class ReplayMissNotifier {

    /**
     * The copy-on-write list lets fire iterate while another thread registers, with no locking and
     * no ConcurrentModificationException.
     */
    private static final List<ReplayMissObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    static {
        register(new CallSiteCollectingObserver());
    }

    private ReplayMissNotifier() {
    }

    /** Register an observer.  Idempotent: re-registering the same instance is a no-op. */
    public static void register(ReplayMissObserver observer) {
        if (observer != null && !OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    /** Fire a miss event to all registered observers.  Exceptions from one observer do not block others. */
    public static void fire(Mocker requestMocker) {
        if (requestMocker == null) {
            return;
        }
        // The context is read once and shared by all observers for this miss; it may be null.
        final SpContext context = ContextManager.currentContext();
        for (ReplayMissObserver observer : OBSERVERS) {
            // Catching Throwable keeps one failing observer from stopping the rest or escaping to
            // the caller of fire.
            try {
                observer.onReplayMiss(requestMocker, context);
            } catch (Throwable ignored) {
                // Observer failures are ignored.
            }
        }
    }
}

package io.evrebex.inst.runtime.diagnostics;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.SpContext;

/**
 * Observer fired by {@link ReplayMissNotifier#fire} when a replay lookup
 * fails to find a matching recorded entry.
 */
public interface ReplayMissObserver {

    /**
     * Called when a replay lookup produces no match.
     *
     * @param requestMocker the Mocker that failed to match
     * @param context       the current {@code SpContext} (may be null)
     */
    void onReplayMiss(Mocker requestMocker, SpContext context);
}

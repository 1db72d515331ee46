package io.evrebex.inst.runtime.diagnostics;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.SpContext;
import io.evrebex.inst.runtime.util.MockUtils;

/**
 * Default observer: on a replay miss, records the current call-site id together with the
 * mocker's operation name and category into the replay context.
 *
 * <p>Skips when {@link SpContext#isCallSiteEnabled()} is false, when the context's call-site
 * list is full, or when no call-site id is set.
 */
final class CallSiteCollectingObserver implements ReplayMissObserver {

    @Override
    public void onReplayMiss(Mocker requestMocker, SpContext context) {
        // The context may be null (see ReplayMissObserver); only replay contexts with call sites
        // enabled are collected.
        if (context == null || !context.isReplay() || !context.isCallSiteEnabled()) {
            return;
        }
        // Capacity is checked before reading the call-site id, so a full list skips the rest of
        // the work.
        if (context.callSiteIdsFull()) {
            return;
        }
        final String callSiteId = MockUtils.currentCallSiteId();
        if (callSiteId == null) {
            return;
        }
        final String op = requestMocker.getOperationName();
        // A mocker without a category type yields a record whose category is null.
        final String cat = requestMocker.getCategoryType() != null
                ? requestMocker.getCategoryType().getName() : null;
        context.addCallSite(new CallSiteRecord(callSiteId, op, cat));
    }
}

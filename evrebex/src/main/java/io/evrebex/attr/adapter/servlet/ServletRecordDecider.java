package io.evrebex.attr.adapter.servlet;

import com.google.auto.service.AutoService;

import io.evrebex.attr.rule.RuleCompiler;
import io.evrebex.attr.runtime.AttrRuntime;
import io.evrebex.attr.runtime.AttrSinkBuffer;
import io.evrebex.inst.runtime.spi.RecordDecider;

/**
 * {@link RecordDecider} for HTTP servlet entries.
 *
 * <ul>
 *   <li>Clear the thread-local attribute sink unconditionally (avoids leaking
 *       attributes from a prior request running on the same thread).</li>
 *   <li>Run the compiled request-phase rules only when there is at least one
 *       request-phase rule, then force recording if any {@code FORCE_RECORD}
 *       rule produced a value.</li>
 * </ul>
 *
 * <p>Registered via {@link AutoService}.</p>
 */
@AutoService(RecordDecider.class)
public final class ServletRecordDecider implements RecordDecider {

    @Override
    public boolean shouldForceRecord(Object adapter, Object request) {
        // Always clear the thread-local sink so attributes do not leak across requests.
        AttrSinkBuffer.clear();
        AttrRuntime runtime = AttrRuntime.instance();
        // The sink is cleared before these early returns, so a skipped request still leaves no
        // stale attributes for the enricher.
        if (runtime == null || request == null) return false;

        ServletEntryContext ctx = new ServletEntryContext(request);
        if (!ctx.isUsable()) return false;

        // Quick check: does any request-phase rule exist? If not, skip
        // running the extractors entirely.
        RuleCompiler.CompiledRules rules =
                runtime.registry().currentRules();
        if (rules.request.isEmpty()) return false;

        // Results go into the thread-local sink that the tag enricher later drains, so they
        // outlive this call.
        runtime.registry().runRequestPhase(ctx, AttrSinkBuffer.current());

        if (rules.forceRecordRuleNames.isEmpty()) return false;
        // A force-record rule counts as fired when the sink holds an entry under its name. The
        // first hit short-circuits.
        for (String name : rules.forceRecordRuleNames) {
            if (AttrSinkBuffer.contains(name)) return true;
        }
        return false;
    }
}

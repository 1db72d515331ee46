package io.evrebex.attr.runtime;

import io.evrebex.attr.rule.RuleCompiler;
import io.evrebex.extension.attr.AttrExtractor;
import io.evrebex.extension.attr.AttrExtractorRegistry;
import io.evrebex.extension.attr.AttrSink;
import io.evrebex.extension.attr.EntryContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runtime implementation of {@link AttrExtractorRegistry}. Holds a
 * volatile, swappable snapshot of {@link RuleCompiler.CompiledRules};
 * {@link #replaceAll(List)} (legacy SPI) and
 * {@link #replaceRules(RuleCompiler.CompiledRules)} (config poll) install
 * fresh snapshots without locking the read path.
 */
public final class AttrExtractorRegistryImpl extends AttrExtractorRegistry {
    /**
     * Shared empty snapshot. A null or empty input installs this object, so the read path never
     * has to null-check the lists.
     */
    private static final RuleCompiler.CompiledRules EMPTY = new RuleCompiler.CompiledRules(
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptySet());

    private volatile RuleCompiler.CompiledRules snapshot = EMPTY;
    private final AtomicLong version = new AtomicLong(0L);

    /** Installs a fully compiled snapshot. Called by {@link ExtractionRuleManager}. */
    public void replaceRules(RuleCompiler.CompiledRules rules) {
        // A null argument clears the rules instead of storing null, so readers of the volatile
        // field always get a usable snapshot.
        this.snapshot = rules == null ? EMPTY : rules;
        // This counts installs, not the rule-set version. It rises on every call, including clears
        // and reinstalls of identical rules.
        version.incrementAndGet();
    }

    /**
     * Legacy SPI entrypoint. Installs the given extractors as request-phase
     * rules; null or empty clears all rules.
     */
    @Override
    public void replaceAll(List<AttrExtractor> extractors) {
        if (extractors == null || extractors.isEmpty()) {
            replaceRules(EMPTY);
            return;
        }
        // Legacy extractors become request-phase rules only. The response list and the set stay
        // empty.
        replaceRules(new RuleCompiler.CompiledRules(
                extractors,
                Collections.emptyList(),
                Collections.emptySet()));
    }

    @Override
    public void runAll(EntryContext ctx, AttrSink sink) {
        // Each phase reads the snapshot on its own, so a swap between the two calls can run
        // request rules from one snapshot and response rules from the next.
        runRequestPhase(ctx, sink);
        runResponsePhase(ctx, sink);
    }

    /** Runs the request-phase rules of the current snapshot. */
    public void runRequestPhase(EntryContext ctx, AttrSink sink) {
        if (ctx == null || sink == null) {
            return;
        }
        // A single read of the volatile field pins one snapshot for the whole loop, even if a
        // replace happens while it runs.
        RuleCompiler.CompiledRules s = snapshot;
        int n = s.request.size();
        for (int i = 0; i < n; i++) {
            try {
                s.request.get(i).extract(ctx, sink);
            } catch (Throwable ignore) {
                // Per-rule isolation: one bad rule cannot break the request.
            }
        }
    }

    /** Runs the response-phase rules of the current snapshot. */
    public void runResponsePhase(EntryContext ctx, AttrSink sink) {
        if (ctx == null || sink == null) {
            return;
        }
        RuleCompiler.CompiledRules s = snapshot;
        int n = s.response.size();
        for (int i = 0; i < n; i++) {
            try {
                s.response.get(i).extract(ctx, sink);
            } catch (Throwable ignore) {
                // Per-rule isolation: one bad rule cannot break the response path.
            }
        }
    }

    /** @return the current compiled snapshot. */
    public RuleCompiler.CompiledRules currentRules() {
        return snapshot;
    }

    @Override
    public int size() {
        // Both sizes come from one read, so they always describe the same snapshot.
        RuleCompiler.CompiledRules s = snapshot;
        return s.request.size() + s.response.size();
    }

    @Override
    public long version() {
        return version.get();
    }
}

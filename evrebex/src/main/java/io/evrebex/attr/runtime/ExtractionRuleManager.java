package io.evrebex.attr.runtime;

import io.evrebex.attr.rule.ExtractionRuleConfig;
import io.evrebex.attr.rule.RuleCompiler;

import java.util.Collections;
import java.util.List;

/**
 * Glue between {@link AttrConfigService} (poller) and
 * {@link AttrExtractorRegistryImpl} (snapshot holder). Compiles a list
 * of {@link ExtractionRuleConfig} into the {@link
 * RuleCompiler.CompiledRules} value and installs the result.
 */
public final class ExtractionRuleManager {
    private final AttrExtractorRegistryImpl registry;
    private final RuleCompiler compiler;
    /**
     * Starts at -1 so the first response applies even when its version is 0, the parser's default
     * when the field is absent.
     */
    private volatile long currentVersion = -1L;
    private volatile int activeRuleCount = 0;

    public ExtractionRuleManager(AttrExtractorRegistryImpl registry, RuleCompiler.Warner warner) {
        this.registry = registry;
        this.compiler = new RuleCompiler(warner);
    }

    /**
     * Applies a freshly fetched set of rules. No-op when {@code version}
     * matches the currently-installed version.
     *
     * @return whether a new snapshot was installed
     */
    public synchronized boolean applySnapshot(long version, List<ExtractionRuleConfig> rules) {
        // This is an equality check only. A lower version than the installed one is still applied.
        // For example, with 42 installed, 42 is skipped but 41 replaces it.
        if (version == currentVersion) {
            return false;
        }
        RuleCompiler.CompiledRules compiled = compiler.compile(rules == null
                ? Collections.<ExtractionRuleConfig>emptyList()
                : rules);
        // The registry is swapped before currentVersion changes, so a concurrent reader can
        // briefly see the new rules with the old version.
        registry.replaceRules(compiled);
        currentVersion = version;
        // The count comes from the compiled result, so rules the compiler skipped are not counted.
        activeRuleCount = compiled.request.size() + compiled.response.size();
        return true;
    }

    /** Version of the installed snapshot, -1 before the first one. */
    public long currentVersion() {
        return currentVersion;
    }

    /** Number of request and response rules in the installed snapshot. */
    public int activeRuleCount() {
        return activeRuleCount;
    }

    /** Returns the installed compiled snapshot. */
    public RuleCompiler.CompiledRules currentRules() {
        return registry.currentRules();
    }
}

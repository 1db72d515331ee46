package io.evrebex.attr.rule;

import io.evrebex.attr.extractor.HeaderExtractor;
import io.evrebex.attr.extractor.JsonPathExtractor;
import io.evrebex.attr.extractor.MdcExtractor;
import io.evrebex.attr.extractor.QueryExtractor;
import io.evrebex.attr.extractor.RegexExtractor;
import io.evrebex.attr.extractor.ResponseHeaderExtractor;
import io.evrebex.extension.attr.AttrExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Compiles a list of {@link ExtractionRuleConfig} entries into runtime
 * {@link AttrExtractor} instances, dropping anything that fails to
 * compile or that points at a source the protocol adapters cannot
 * populate end-to-end in V0.
 *
 * <p>Source mapping:
 *
 * <pre>
 *   request_header       → HeaderExtractor
 *   request_query        → QueryExtractor
 *   mdc                  → MdcExtractor
 *   response_header      → ResponseHeaderExtractor
 *   request_body_json    → JsonPathExtractor (REQUEST)
 *   response_body_json   → JsonPathExtractor (RESPONSE)
 *   request_body_regex   → RegexExtractor
 * </pre>
 *
 * <p>Only request_header, request_query and mdc are compiled by default;
 * the others need the {@code sp.attr.allow_unbridged_sources} system
 * property set to {@code true}. Rules with phase=response are skipped.
 */
public final class RuleCompiler {

    /** Sources V0 reliably bridges end-to-end. */
    private static final Set<String> V0_BRIDGED_SOURCES = new HashSet<>(Arrays.asList(
            "request_header",
            "request_query",
            "mdc"));

    /**
     * Any compile-time failure surfaces as a warning so the agent stays
     * up. Caller passes a {@link Warner} so this class doesn't itself
     * depend on any logging framework.
     */
    public interface Warner {
        /**
         * ruleName is "?" when the rule has no usable name.
         */
        void warn(String ruleName, String message);
    }

    /** Off by default. Run with -Dsp.attr.allow_unbridged_sources=true to enable. */
    private static final String ALLOW_UNBRIDGED_PROP = "sp.attr.allow_unbridged_sources";

    private final Warner warner;
    private final boolean allowUnbridged;

    public RuleCompiler(Warner warner) {
        // Only "true" in any case enables the switch; "1" or "yes" leave it off. The property is
        // read once, at construction.
        this(warner, "true".equalsIgnoreCase(
                System.getProperty(ALLOW_UNBRIDGED_PROP, "false")));
    }

    /** Takes the unbridged-sources switch explicitly instead of reading the system property. */
    RuleCompiler(Warner warner, boolean allowUnbridged) {
        // A null warner becomes a no-op, so warn calls need no null checks.
        this.warner = warner == null ? (name, msg) -> {} : warner;
        this.allowUnbridged = allowUnbridged;
    }

    /**
     * Compile rules into the request/response split the runtime
     * consumes. Malformed rules surface as warnings.
     *
     * @return non-null CompiledRules; both lists may be empty.
     */
    public CompiledRules compile(List<ExtractionRuleConfig> rules) {
        if (rules == null || rules.isEmpty()) {
            return new CompiledRules(Collections.emptyList(), Collections.emptyList(),
                    Collections.emptySet());
        }
        List<AttrExtractor> request = new ArrayList<>(rules.size());
        List<AttrExtractor> response = new ArrayList<>(rules.size());
        // A set, so two forceRecord rules sharing a name are recorded once.
        Set<String> forceRecordRuleNames = new HashSet<>();
        for (ExtractionRuleConfig rule : rules) {
            // Any phase other than "response", including unrecognised values, is compiled as a
            // request rule.
            String phase = normalisePhase(rule.getPhase());
            if ("response".equals(phase)) {
                // No protocol adapter exposes a response hook, so a
                // phase=response rule would never fire. Surface that as
                // a warning rather than letting the rule sit silently
                // un-firing.
                warner.warn(rule.getName() == null ? "?" : rule.getName(),
                        "phase=response rules are not supported in V0/V1 "
                                + "(no exit-side driver wired in protocol adapters); "
                                + "rule skipped.");
                continue;
            }
            AttrExtractor ext = compileOne(rule);
            if (ext == null) {
                continue;
            }
            // Every compiled extractor lands in request; response is never filled here.
            request.add(ext);
            if (rule.isForceRecord()) {
                // The name is non-null here because compileOne rejects null and empty names.
                forceRecordRuleNames.add(rule.getName());
            }
        }
        return new CompiledRules(request, response, forceRecordRuleNames);
    }

    private AttrExtractor compileOne(ExtractionRuleConfig rule) {
        String name = rule.getName();
        // The name is checked first so every later warning carries the real rule name.
        if (name == null || name.isEmpty()) {
            warner.warn("?", "missing rule name");
            return null;
        }
        String source = rule.getSource();
        if (source == null) {
            warner.warn(name, "missing source");
            return null;
        }
        // This gate runs before the switch. With the switch off, an unknown source gets this
        // warning; the default branch is reached only when allowUnbridged is true.
        if (!allowUnbridged && !V0_BRIDGED_SOURCES.contains(source)) {
            warner.warn(name, "source '" + source + "' has no end-to-end "
                    + "V0 bridge in the current protocol adapters; rule skipped. "
                    + "Set -D" + ALLOW_UNBRIDGED_PROP + "=true to compile anyway.");
            return null;
        }
        try {
            // Sources match case-sensitively, unlike phase.
            switch (source) {
                case "request_header":
                    return requireKey(rule, name) ? new HeaderExtractor(name, rule.getKey())
                            : null;
                case "response_header":
                    return requireKey(rule, name) ? new ResponseHeaderExtractor(name,
                            rule.getKey()) : null;
                case "request_query":
                    return requireKey(rule, name) ? new QueryExtractor(name, rule.getKey())
                            : null;
                case "mdc":
                    return requireKey(rule, name) ? new MdcExtractor(name, rule.getKey())
                            : null;
                case "request_body_json":
                    return requireJsonPath(rule, name)
                            ? new JsonPathExtractor(name, rule.getJsonPath(),
                            JsonPathExtractor.Phase.REQUEST)
                            : null;
                case "response_body_json":
                    return requireJsonPath(rule, name)
                            ? new JsonPathExtractor(name, rule.getJsonPath(),
                            JsonPathExtractor.Phase.RESPONSE)
                            : null;
                case "request_body_regex":
                    if (rule.getRegex() == null || rule.getRegex().isEmpty()) {
                        warner.warn(name, "missing regex");
                        return null;
                    }
                    // DOTALL lets '.' span line breaks in multi-line bodies.
                    Pattern p = Pattern.compile(rule.getRegex(), Pattern.DOTALL);
                    return new RegexExtractor(name, p);
                default:
                    warner.warn(name, "unknown source: " + source);
                    return null;
            }
        } catch (Throwable t) {
            // Pattern.compile may throw PatternSyntaxException; the
            // catch-all keeps the agent alive.
            warner.warn(name, "compile failed: " + t.getMessage());
            return null;
        }
    }

    private boolean requireKey(ExtractionRuleConfig rule, String name) {
        if (rule.getKey() == null || rule.getKey().isEmpty()) {
            warner.warn(name, "missing key");
            return false;
        }
        return true;
    }

    private boolean requireJsonPath(ExtractionRuleConfig rule, String name) {
        if (rule.getJsonPath() == null || rule.getJsonPath().isEmpty()) {
            warner.warn(name, "missing jsonPath");
            return false;
        }
        return true;
    }

    private static String normalisePhase(String phase) {
        if (phase == null || phase.isEmpty()) {
            return "request";
        }
        return phase.toLowerCase();
    }

    /** Result of compiling all rules. */
    public static final class CompiledRules {
        /** Extractors for the request phase. */
        public final List<AttrExtractor> request;
        /**
         * Always empty as compiled here, since phase=response rules are
         * skipped; kept as a list so the two-phase shape stays stable.
         */
        public final List<AttrExtractor> response;
        /** Names of compiled rules whose {@code forceRecord} flag is true. */
        public final Set<String> forceRecordRuleNames;

        public CompiledRules(List<AttrExtractor> request,
                             List<AttrExtractor> response,
                             Set<String> forceRecordRuleNames) {
            // Unmodifiable views over the given collections, not copies; compile keeps no other
            // reference to its lists.
            this.request = Collections.unmodifiableList(request);
            this.response = Collections.unmodifiableList(response);
            this.forceRecordRuleNames = Collections.unmodifiableSet(forceRecordRuleNames);
        }

        /**
         * Ignores forceRecordRuleNames. That set only holds names of compiled rules, so it is
         * empty whenever request is.
         */
        public boolean isEmpty() {
            return request.isEmpty() && response.isEmpty();
        }
    }
}

/*
 * Mutable bean holding one extraction rule as read from configuration, filled through setters with
 * no validation of its own. RuleCompiler reads these fields to pick and build an extractor, and
 * rejects incomplete rules there. Equality and hashing cover all eight fields.
 */
package io.evrebex.attr.rule;

import java.util.Objects;

/**
 * One attribute extraction rule. Which of the optional fields apply
 * depends on {@code source}.
 */
public class ExtractionRuleConfig {

    private String name;
    private String appId;
    /**
     * RuleCompiler treats null or empty as "request" and lower-cases other values, so "Response"
     * is skipped like "response".
     */
    private String phase;
    /**
     * Selects which field RuleCompiler requires: key for header, query and mdc sources, jsonPath
     * for body_json sources, regex for request_body_regex.
     */
    private String source;
    private String key;
    private String jsonPath;
    /**
     * Compiled with Pattern.DOTALL, so "." also matches line breaks in a body.
     */
    private String regex;
    /**
     * When true, the rule's name goes into CompiledRules.forceRecordRuleNames, but only if the
     * rule compiles.
     */
    private boolean forceRecord;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public boolean isForceRecord() {
        return forceRecord;
    }

    public void setForceRecord(boolean forceRecord) {
        this.forceRecord = forceRecord;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance compare equal when all fields match.
        if (!(o instanceof ExtractionRuleConfig)) {
            return false;
        }
        ExtractionRuleConfig that = (ExtractionRuleConfig) o;
        return forceRecord == that.forceRecord
                && Objects.equals(name, that.name)
                && Objects.equals(appId, that.appId)
                && Objects.equals(phase, that.phase)
                && Objects.equals(source, that.source)
                && Objects.equals(key, that.key)
                && Objects.equals(jsonPath, that.jsonPath)
                && Objects.equals(regex, that.regex);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal rules hash alike in sets and maps.
        return Objects.hash(name, appId, phase, source, key, jsonPath, regex, forceRecord);
    }

    @Override
    public String toString() {
        // Leaves out appId, key, jsonPath and regex.
        return "ExtractionRuleConfig{name=" + name + ", phase=" + phase + ", source="
                + source + ", forceRecord=" + forceRecord + '}';
    }
}

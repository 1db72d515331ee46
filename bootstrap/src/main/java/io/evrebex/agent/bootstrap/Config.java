/*
 * Holds the agent's process-wide configuration as a single instance that update() replaces
 * wholesale and get() hands out. The constructor copies the given values and derives the rest: the
 * record version and included service operations come from the properties map. Mocker tags and the
 * multi-service category come from system properties, and a region code set is built when that
 * category is positive. A signature index and an abstract-class list are built from the dynamic
 * class entities. Typed getters parse the properties map with a fallback to the caller's default,
 * and invalidRecord combines three property flags, the category and a caller predicate into one
 * record-or-skip decision.
 */
package io.evrebex.agent.bootstrap;

import io.evrebex.agent.bootstrap.model.DynamicClassEntity;
import io.evrebex.agent.bootstrap.util.NumberUtil;
import io.evrebex.agent.bootstrap.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class Config {
    private static final char SEPARATOR = ',';

    /**
     * Null until the first update() call, so get() returns null before configuration has been
     * loaded.
     */
    private static Config INSTANCE = null;

    private final boolean enableDebug;

    private final String appId;

    private final List<DynamicClassEntity> dynamicClassList;
    /**
     * Not final because buildDynamicClassInfo() fills this field and the next one after the
     * constructor's other assignments.
     */
    private Map<String, DynamicClassEntity> dynamicClassSignatureMap;

    private String[] dynamicAbstractClassList;

    private final Map<String, String> properties;

    private final Set<String> excludeServiceOperations;

    private final int dubboStreamReplayThreshold;

    private final String recordVersion;

    private final Set<String> includeServiceOperations;

    private final Set<String> coveragePackages;

    private final Map<String, String> mockerTags;

    private final boolean isBotReplay;

    private final boolean recordHttpErrors;

    private final int serializeWithTypeCategory;

    private final Set<String> regionCodes;

    private final Set<String> blockUrls;

    private final List<String> whiteServiceCodes;

    /**
     * Set from the sp.ms.category system property at construction. A positive value enables the
     * region code set and lets multi-service records skip the path predicate in invalidRecord.
     */
    public int multiServiceCategory;

    public static void update(
            boolean enableDebug,
            String appId,
            List<DynamicClassEntity> dynamicClassList,
            Map<String, String> properties,
            Set<String> excludeServiceOperations,
            Set<String> coveragePackages,
            int dubboStreamReplayThreshold,
            int serializeWithTypeCategory,
            boolean isBotReplay,
            List<String> blockUrls,
            List<String> whiteServiceCodes,
            boolean recordHttpErrors
    ) {
        // Builds a fresh Config on each call; code still holding the previous instance keeps
        // seeing the old values.
        INSTANCE = new Config(enableDebug, appId, dynamicClassList, properties, excludeServiceOperations,
                coveragePackages, dubboStreamReplayThreshold, serializeWithTypeCategory, isBotReplay, blockUrls, whiteServiceCodes, recordHttpErrors);
    }

    public static Config get() {
        return INSTANCE;
    }

    Config(
            boolean enableDebug,
            String appId,
            List<DynamicClassEntity> dynamicClassList,
            Map<String, String> properties,
            Set<String> excludeServiceOperations,
            Set<String> coveragePackages,
            int dubboStreamReplayThreshold,
            int swtCategory,
            boolean isBotReplay,
            List<String> blockUrls,
            List<String> whiteServiceCodes,
            boolean recordHttpErrors

    ) {
        this.enableDebug = enableDebug;
        this.appId = appId;
        this.dynamicClassList = dynamicClassList;
        this.properties = properties;
        this.excludeServiceOperations = excludeServiceOperations;
        this.dubboStreamReplayThreshold = dubboStreamReplayThreshold;
        // properties must not be null: it is read here without a check, and every typed getter
        // reads it later.
        this.recordVersion = properties.get("sp.agent.version");
        this.includeServiceOperations = StringUtil.splitToSet(properties.get("includeServiceOperations"),
                SEPARATOR);
        // Mocker tags are read from the system property once, at construction, so a later change
        // to sp.mocker.tags is seen only after the next update().
        this.mockerTags = StringUtil.asMap(System.getProperty("sp.mocker.tags"));
        this.coveragePackages = coveragePackages;
        this.serializeWithTypeCategory = swtCategory;
        this.isBotReplay = isBotReplay;
        this.recordHttpErrors = recordHttpErrors;
        // The block list is copied into a set, which collapses duplicates; a null list stays null
        // rather than becoming empty.
        if (blockUrls != null) {
            this.blockUrls = new HashSet<>(blockUrls);
        } else {
            this.blockUrls = null;
        }
        this.whiteServiceCodes = whiteServiceCodes;
        multiServiceCategory = NumberUtil.toInt(System.getProperty("sp.ms.category"));
        // When the category is zero or below, the region code set stays null, so callers of
        // getRegionCodes() must handle null.
        this.regionCodes = multiServiceCategory > 0 ? initReginCodes() : null;
        // Must run after dynamicClassList is assigned, because it reads that field.
        buildDynamicClassInfo();
    }

    public int getMultiServiceCategory() {
        return multiServiceCategory;
    }

    /**
     * Indexes the dynamic class entities by signature and collects the abstract ones. A null list
     * yields an empty map and an empty array, so lookups never hit a null field.
     */
    private void buildDynamicClassInfo() {
        if (dynamicClassList == null) {
            dynamicClassSignatureMap = Collections.emptyMap();
            dynamicAbstractClassList = StringUtil.EMPTY_STRING_ARRAY;
            return;
        }
        Map<String, DynamicClassEntity> map = new HashMap<>(dynamicClassList.size());
        List<String> list = new ArrayList<>(dynamicClassList.size());
        for (DynamicClassEntity entity : dynamicClassList) {
            // On a duplicate signature the first entity wins: of two entries with the same
            // signature, only the earlier one stays in the map.
            map.putIfAbsent(entity.getSignature(), entity);
            // Abstract entries are indexed by signature too, and are also listed under the name
            // that removedAbstractClassPrefix() returns.
            if (entity.isAbstractClass()) {
                list.add(entity.removedAbstractClassPrefix());
            }
        }
        this.dynamicClassSignatureMap = map;
        this.dynamicAbstractClassList = list.toArray(StringUtil.EMPTY_STRING_ARRAY);
    }

    public Map<String, String> getMockerTags() {
        return mockerTags;
    }

    public Set<String> getCoveragePackages() {
        return coveragePackages;
    }

    public String getRecordVersion() {
        return recordVersion;
    }

    /**
     * Returns null for an unknown signature.
     */
    public DynamicClassEntity getDynamicEntity(String signature) {
        return dynamicClassSignatureMap.get(signature);
    }

    public Map<String, DynamicClassEntity> getDynamicClassSignatureMap() {
        return dynamicClassSignatureMap;
    }

    public String[] getDynamicAbstractClassList() {
        return dynamicAbstractClassList;
    }

    public boolean enableDebug() {
        return enableDebug;
    }

    public List<DynamicClassEntity> getDynamicClassList() {
        return dynamicClassList;
    }

    public Set<String> excludeServiceOperations() {
        return excludeServiceOperations;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isBotReplay() {
        return isBotReplay;
    }

    public boolean isRecordHttpErrors() {
        return recordHttpErrors;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * The default applies only when the key is absent; a key mapped to an empty string returns
     * that empty string.
     */
    public String getString(String key, String defaultValue) {
        return getRawProperty(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A non-blank value other than a case-insensitive true gives false rather than the
        // default.
        return safeGetTypedProperty(key, Boolean::parseBoolean, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return safeGetTypedProperty(key, Integer::parseInt, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return safeGetTypedProperty(key, Long::parseLong, defaultValue);
    }

    public int getSerializeWithTypeCategory() {
        return serializeWithTypeCategory;
    }

    public double getDouble(String key, double defaultValue) {
        return safeGetTypedProperty(key, Double::parseDouble, defaultValue);
    }

    /**
     * Any missing, blank or unparseable value yields the default. For example, getInt("k", 5)
     * returns 5 for "abc" because the NumberFormatException is caught, returns 5 for a blank
     * value, and returns 7 for "7".
     */
    private <T> T safeGetTypedProperty(String key, Function<String, T> resultMapper, T defaultValue) {
        try {
            T returnValue = getTypedProperty(key, resultMapper);
            if (returnValue == null) {
                returnValue = defaultValue;
            }
            return returnValue;
        } catch (RuntimeException t) {
            return defaultValue;
        }
    }

    private <T> T getTypedProperty(String key, Function<String, T> resultMapper) {
        String value = getRawProperty(key, null);
        // Blank values count as absent, but non-blank values reach the parser untrimmed, so " 7 "
        // fails Integer.parseInt and " true" parses as false.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return resultMapper.apply(value);
    }

    private String getRawProperty(String key, final String defaultValue) {
        return properties.getOrDefault(key, defaultValue);
    }

    public int getDubboStreamReplayThreshold() {
        return dubboStreamReplayThreshold;
    }

    public Set<String> getIncludeServiceOperations() {
        return includeServiceOperations;
    }

    /**
     * Returns true when the current request must not be recorded. Recording needs sp.during.work
     * and sp.agent.enabled both to parse as true and sp.disable.record not to; a missing flag
     * counts as false. Once past those checks, the path decides unless the multi-service bypass
     * applies.
     */
    public boolean invalidRecord(Predicate<String> predicate, String path, boolean isMultiServiceRecord) {
        if (!getBoolean("sp.during.work", false)) {
            return true;
        }
        if (!getBoolean("sp.agent.enabled", false)) {
            return true;
        }
        if (getBoolean("sp.disable.record", false)) {
            return true;
        }
        // The bypass applies only when multiServiceCategory is positive; with category 0 and
        // isMultiServiceRecord true, the path is still tested.
        if (isMultiServiceRecord(isMultiServiceRecord)) {
            return false;
        }
        // The predicate accepts recordable paths, so a false result marks the record invalid.
        return !predicate.test(path);
    }

    public Set<String> getRegionCodes() {
        return regionCodes;
    }

    public Set<String> getBlockUrls() {
        return blockUrls;
    }

    public List<String> getWhiteServiceCodes() {
        return whiteServiceCodes;
    }

    private boolean isMultiServiceRecord(boolean isMultiServiceRecord) {
        return getMultiServiceCategory() > 0 && isMultiServiceRecord;
    }

    /**
     * Returns a new mutable set of fixed code strings. It is called only from the constructor, and
     * only when multiServiceCategory is positive.
     */
    private Set<String> initReginCodes() {
        Set<String> reginCodes = new HashSet<>();
        reginCodes.add("290084");
        reginCodes.add("290012");
        reginCodes.add("290007");
        reginCodes.add("250208");
        reginCodes.add("250207");
        reginCodes.add("250206");
        reginCodes.add("250205");
        reginCodes.add("250604");
        reginCodes.add("250601");
        reginCodes.add("250005");
        reginCodes.add("160004");
        reginCodes.add("290017");
        reginCodes.add("290016");
        reginCodes.add("290094");
        reginCodes.add("290093");
        reginCodes.add("290096");
        reginCodes.add("040110");
        reginCodes.add("040109");
        reginCodes.add("040108");
        reginCodes.add("040705");
        reginCodes.add("040806");
        reginCodes.add("041601");
        reginCodes.add("040408");
        reginCodes.add("040407");
        reginCodes.add("041106");
        reginCodes.add("040106");
        reginCodes.add("040104");
        reginCodes.add("041403");
        reginCodes.add("040215");
        reginCodes.add("041402");
        reginCodes.add("040214");
        reginCodes.add("040315");
        reginCodes.add("040213");
        reginCodes.add("040212");
        reginCodes.add("041210");
        reginCodes.add("040905");
        reginCodes.add("040904");
        reginCodes.add("040903");
        reginCodes.add("040805");
        reginCodes.add("040804");
        reginCodes.add("040803");
        reginCodes.add("040506");
        reginCodes.add("040314");
        reginCodes.add("040313");
        reginCodes.add("040312");
        reginCodes.add("040311");
        reginCodes.add("040310");
        reginCodes.add("040309");
        reginCodes.add("040308");
        reginCodes.add("040307");
        reginCodes.add("040306");
        reginCodes.add("040305");
        reginCodes.add("040304");
        reginCodes.add("040303");
        reginCodes.add("040302");
        reginCodes.add("040301");
        reginCodes.add("040211");
        reginCodes.add("040801");
        reginCodes.add("041208");
        reginCodes.add("041207");
        reginCodes.add("041206");
        reginCodes.add("041205");
        reginCodes.add("041204");
        reginCodes.add("041203");
        reginCodes.add("041202");
        reginCodes.add("041201");
        reginCodes.add("041105");
        reginCodes.add("041104");
        reginCodes.add("041103");
        reginCodes.add("041102");
        reginCodes.add("041101");
        reginCodes.add("041002");
        reginCodes.add("041001");
        reginCodes.add("040701");
        reginCodes.add("040602");
        reginCodes.add("040601");
        reginCodes.add("040405");
        reginCodes.add("040404");
        reginCodes.add("040403");
        reginCodes.add("041400");
        reginCodes.add("0414");
        reginCodes.add("041300");
        reginCodes.add("0413");
        reginCodes.add("041200");
        reginCodes.add("0412");
        reginCodes.add("041100");
        reginCodes.add("0411");
        reginCodes.add("041000");
        reginCodes.add("0410");
        reginCodes.add("040900");
        reginCodes.add("0409");
        reginCodes.add("040800");
        reginCodes.add("0408");
        reginCodes.add("040700");
        reginCodes.add("0407");
        reginCodes.add("040600");
        reginCodes.add("0406");
        reginCodes.add("040503");
        reginCodes.add("040502");
        reginCodes.add("040501");
        return reginCodes;
    }
}

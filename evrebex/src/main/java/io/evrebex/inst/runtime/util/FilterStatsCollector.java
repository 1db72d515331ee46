package io.evrebex.inst.runtime.util;

import io.evrebex.inst.runtime.log.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful filter statistics collector: merges multiple observations for the same path.
 *
 * <ul>
 *   <li>ConcurrentHashMap&lt;path, FilterRecord&gt; stores per-path stats.</li>
 *   <li>Repeated requests for same path merge: reason updated, hitCount++, lastHitTime refreshed.</li>
 *   <li>First request for path: create new entry with firstHitTime = lastHitTime = now, hitCount = 1.</li>
 *   <li>Upper bound: above maxEntries, reject new paths (existing paths still merge).</li>
 *   <li>snapshotStats() returns a copy map.</li>
 * </ul>
 */
public class FilterStatsCollector {

    /**
     * Read once at class load from the system property; the default is 10000 paths.
     */
    private static final int MAX_ENTRIES = Integer.getInteger("sp.filter.stats.maxEntries", 10000);

    // path -> FilterRecord (internal mutable writable record)
    private static final ConcurrentHashMap<String, FilterRecord> STATS = new ConcurrentHashMap<String, FilterRecord>();

    // Latest filterRules snapshot
    private static volatile FilterRulesSnapshot activeFilterRules;

    /**
     * Record a filter event for a path.
     * <ul>
     *   <li>New path: create FilterRecord(firstHitTime=now, lastHitTime=now, hitCount=1).</li>
     *   <li>Existing path: refresh lastHitTime + hitCount++ + update reason.</li>
     * </ul>
     */
    public static void record(String path, String reason) {
        if (path == null || reason == null) {
            return;
        }
        // Fast path: a repeat hit updates the existing record without
        // allocating the function object that computeIfAbsent would need.
        FilterRecord existing = STATS.get(path);
        if (existing != null) {
            existing.hit(reason);
        } else {
            // The cap is checked before insertion without a lock, so concurrent first hits for
            // different paths can take the map slightly past MAX_ENTRIES. Paths already present
            // keep counting after the cap is reached.
            if (STATS.size() >= MAX_ENTRIES) {
                return;
            }
            final FilterRecord[] created = new FilterRecord[1];
            FilterRecord current = STATS.computeIfAbsent(path, k -> {
                // Logged only when a new path is inserted, not on repeat hits.
                LogManager.info("[FilterStatsCollector]",
                        "first record: path=" + path + ", reason=" + reason + ", statsSize=" + STATS.size());
                created[0] = new FilterRecord(reason);
                return created[0];
            });
            if (current != created[0]) {
                current.hit(reason);
            }
        }
    }

    /**
     * Snapshot all stats. Returns a new Map; caller owns it.
     */
    public static Map<String, FilterRecord.FilterRecordSnapshot> snapshotStats() {
        if (STATS.isEmpty()) {
            // The empty case returns a shared immutable map, so callers must not add to it.
            return Collections.emptyMap();
        }
        // Values are snapshots, so later hits do not change the returned map.
        Map<String, FilterRecord.FilterRecordSnapshot> snapshot =
                new HashMap<String, FilterRecord.FilterRecordSnapshot>(STATS.size());
        for (Map.Entry<String, FilterRecord> entry : STATS.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().snapshot());
        }
        return snapshot;
    }

    /**
     * Update the active filterRules snapshot.
     */
    public static void updateFilterRules(Set<String> blockUrls, List<String> whiteServiceCodes,
                                         Set<String> excludeOps, Set<String> includeOps) {
        // The whole snapshot is replaced through a volatile write, so readers see either the old
        // rules or the new ones, never a mix.
        activeFilterRules = new FilterRulesSnapshot(blockUrls, whiteServiceCodes, excludeOps, includeOps);
        LogManager.info("[FilterStatsCollector]",
                "filterRules updated: blockUrls=" + (blockUrls == null ? 0 : blockUrls.size())
                        + ", whiteServiceCodes=" + (whiteServiceCodes == null ? 0 : whiteServiceCodes.size())
                        + ", excludeOps=" + (excludeOps == null ? 0 : excludeOps.size())
                        + ", includeOps=" + (includeOps == null ? 0 : includeOps.size()));
    }

    /**
     * Return current active filterRules snapshot. May be null if no rules received yet.
     */
    public static FilterRulesSnapshot getActiveFilterRules() {
        return activeFilterRules;
    }

    /**
     * Read-only snapshot of current filter rules. Uses defensive copies for safety.
     */
    public static class FilterRulesSnapshot implements Serializable {
        private final Set<String> blockUrls;
        private final List<String> whiteServiceCodes;
        private final Set<String> excludeOperations;
        private final Set<String> includeOperations;

        public FilterRulesSnapshot(Set<String> blockUrls, List<String> whiteServiceCodes,
                                    Set<String> excludeOps, Set<String> includeOps) {
            // Null inputs become empty collections and others are copied, so later changes by the
            // caller do not reach the snapshot.
            this.blockUrls = blockUrls == null ? Collections.<String>emptySet()
                    : new HashSet<String>(blockUrls);
            this.whiteServiceCodes = whiteServiceCodes == null ? Collections.<String>emptyList()
                    : new ArrayList<String>(whiteServiceCodes);
            this.excludeOperations = excludeOps == null ? Collections.<String>emptySet()
                    : new HashSet<String>(excludeOps);
            this.includeOperations = includeOps == null ? Collections.<String>emptySet()
                    : new HashSet<String>(includeOps);
        }

        public Set<String> getBlockUrls() { return blockUrls; }
        public List<String> getWhiteServiceCodes() { return whiteServiceCodes; }
        public Set<String> getExcludeOperations() { return excludeOperations; }
        public Set<String> getIncludeOperations() { return includeOperations; }
    }
}

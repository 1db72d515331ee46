package io.evrebex.agent.bootstrap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A library version such as "4.3.11.Final", ordered part by part: numbers numerically, and a
 * release qualifier (final, ga, release) as if absent, any other qualifier before the release.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {
    private final String version;
    private final List<Object> parts = new ArrayList<>();

    private ComparableVersion(String version) {
        this.version = version;
        for (String part : version.trim().toLowerCase().split("[.\\-_]")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.chars().allMatch(Character::isDigit)) {
                parts.add(Long.parseLong(part));
            } else if (!"final".equals(part) && !"ga".equals(part) && !"release".equals(part)) {
                parts.add(part);
            }
        }
        while (!parts.isEmpty() && Long.valueOf(0L).equals(parts.get(parts.size() - 1))) {
            parts.remove(parts.size() - 1);
        }
    }

    public static ComparableVersion of(String version) {
        return new ComparableVersion(version == null ? "" : version);
    }

    @Override
    public int compareTo(ComparableVersion other) {
        int size = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < size; i++) {
            int cmp = comparePart(i < parts.size() ? parts.get(i) : null,
                    i < other.parts.size() ? other.parts.get(i) : null);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * A missing part equals 0; a qualifier sorts below any number and below a missing part.
     */
    private static int comparePart(Object a, Object b) {
        if (a == null) {
            a = 0L;
        }
        if (b == null) {
            b = 0L;
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Long) {
            return 1;
        }
        if (b instanceof Long) {
            return -1;
        }
        return ((String) a).compareTo((String) b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableVersion && compareTo((ComparableVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}

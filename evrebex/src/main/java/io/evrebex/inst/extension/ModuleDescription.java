package io.evrebex.inst.extension;

import io.evrebex.agent.bootstrap.model.ComparableVersion;

/**
 * The library a module needs and the versions it supports. The name is what the library jar calls
 * itself: its Bundle-Name or Automatic-Module-Name in the manifest, or "groupId:artifactId" of its
 * Maven coordinates.
 */
public class ModuleDescription {

    private final String name;

    /**
     * Null means no lower bound.
     */
    private final ComparableVersion supportFrom;

    /**
     * Null means no upper bound.
     */
    private final ComparableVersion supportTo;

    private ModuleDescription(Builder builder) {
        this.name = builder.name;
        this.supportFrom = builder.supportFrom;
        this.supportTo = builder.supportTo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /**
     * Whether the version lies in [supportFrom, supportTo], both ends included. An unknown (null)
     * version is not supported.
     */
    public boolean isSupported(ComparableVersion version) {
        if (version == null) {
            return false;
        }
        if (supportFrom != null && version.compareTo(supportFrom) < 0) {
            return false;
        }
        return supportTo == null || version.compareTo(supportTo) <= 0;
    }

    @Override
    public String toString() {
        return name + " [" + supportFrom + ", " + supportTo + "]";
    }

    public static class Builder {
        private String name;
        private ComparableVersion supportFrom;
        private ComparableVersion supportTo;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder supportFrom(ComparableVersion supportFrom) {
            this.supportFrom = supportFrom;
            return this;
        }

        public Builder supportTo(ComparableVersion supportTo) {
            this.supportTo = supportTo;
            return this;
        }

        public ModuleDescription build() {
            return new ModuleDescription(this);
        }
    }
}

/*
 * Decides whether a named module is skipped. With ignoreDependencies set, every module whose name
 * lacks one of the entry prefixes is ignored and the list is never consulted. Otherwise only exact
 * names from the comma-separated list given to setIgnoredModules are ignored.
 */
package io.evrebex.foundation.config;

import io.evrebex.agent.bootstrap.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IgnoreModuleConfiguration {

    private static final List<String> entryModules = Arrays.asList(
            "dubbo-",
            "netty-",
            "httpservlet-"
    );

    private boolean ignoreDependencies = false;
    
    private List<String> ignoredModules;

    public void setIgnoreDependencies(boolean ignoreDependencies) {
        this.ignoreDependencies = ignoreDependencies;
    }

    /**
     * An empty argument keeps an existing list and only installs an empty list when none exists
     * yet. Without ignoreDependencies, isModuleIgnored needs ignoredModules to have been set by
     * one of these calls.
     */
    public void setIgnoredModules(String disabledModules) {
        if (StringUtil.isEmpty(disabledModules)) {
            if (ignoredModules == null) {
                this.ignoredModules = Collections.emptyList();
            }
            return;
        }
        ignoredModules = Arrays.asList(StringUtil.split(disabledModules, ','));
    }

    public boolean isModuleIgnored(String moduleName) {
        if (ignoreDependencies) {
            return entryModules.stream().noneMatch(moduleName::startsWith);
        }
        return ignoredModules.contains(moduleName);
    }

}

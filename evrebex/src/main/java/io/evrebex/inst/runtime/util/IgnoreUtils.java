package io.evrebex.inst.runtime.util;

import io.evrebex.agent.bootstrap.Config;
import io.evrebex.agent.bootstrap.constants.SpHeaderConstants;
import io.evrebex.agent.bootstrap.util.StringUtil;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Collection;
import java.util.Set;

/**
 * Which operations are recorded and which replayed calls run for real.
 *
 * <p>Recording: the configured include and exclude lists hold operation (path) prefixes.
 * Replay: the case's exclusion list (X-SP-Exclusion-Operations) names categories or operations
 * whose recorded result is ignored; a non-empty inclusion list (X-SP-Inclusion-Operations)
 * ignores everything it does not name; both lists are comma separated.
 */
public class IgnoreUtils {

    private static final char SEPARATOR = ',';

    private IgnoreUtils() {
    }

    /**
     * Whether the operation starts with one of the configured include prefixes.
     */
    public static boolean includeOperation(String operation) {
        Config config = Config.get();
        return config != null && startsWithAny(operation, config.getIncludeServiceOperations());
    }

    /**
     * Whether the operation starts with one of the configured exclude prefixes.
     */
    public static boolean excludeOperation(String operation) {
        Config config = Config.get();
        return config != null && startsWithAny(operation, config.excludeServiceOperations());
    }

    /**
     * Whether an entry operation is not recorded: excluded, or outside a non-empty include list.
     */
    public static boolean excludeEntranceOperation(String operation) {
        Config config = Config.get();
        if (config == null) {
            return false;
        }
        Set<String> includes = config.getIncludeServiceOperations();
        if (includes != null && !includes.isEmpty() && !includeOperation(operation)) {
            return true;
        }
        return excludeOperation(operation);
    }

    public static boolean ignoreMockResult(String category, String operation) {
        return ignoreMockResult(category, operation, null);
    }

    /**
     * Whether the replayed call runs for real instead of returning its recorded result.
     *
     * @param qualifier a further name the lists may give for the operation; empty for none
     */
    public static boolean ignoreMockResult(String category, String operation, String qualifier) {
        SpContext context = ContextManager.currentContext();
        if (context == null || !context.isReplay()) {
            return false;
        }
        if (MockStateUtil.enableDisableMock()) {
            return true;
        }
        Set<String> excludes = listOf(context, SpHeaderConstants.HEADER_EXCLUDE_MOCK);
        if (names(excludes, category, operation, qualifier)) {
            return true;
        }
        Set<String> includes = listOf(context, SpHeaderConstants.HEADER_INCLUDE_MOCK);
        return !includes.isEmpty() && !names(includes, category, operation, qualifier);
    }

    private static Set<String> listOf(SpContext context, String attachment) {
        Object value = context.getAttachment(attachment);
        return StringUtil.splitToSet(value != null ? value.toString() : null, SEPARATOR);
    }

    private static boolean names(Set<String> list, String category, String operation, String qualifier) {
        return (category != null && list.contains(category))
                || (operation != null && list.contains(operation))
                || (StringUtil.isNotEmpty(qualifier) && list.contains(qualifier));
    }

    private static boolean startsWithAny(String operation, Collection<String> prefixes) {
        if (operation == null || prefixes == null) {
            return false;
        }
        for (String prefix : prefixes) {
            if (StringUtil.isNotEmpty(prefix) && operation.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

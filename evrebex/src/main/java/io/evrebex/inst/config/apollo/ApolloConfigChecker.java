package io.evrebex.inst.config.apollo;

/**
 * Tells whether the application carries the Apollo client, so the Apollo request handler can step
 * aside in applications without it.
 */
public final class ApolloConfigChecker {

    private static final String APOLLO_CONFIG_SERVICE = "com.ctrip.framework.apollo.ConfigService";

    private ApolloConfigChecker() {
    }

    /**
     * Returns true when Apollo is absent: its ConfigService cannot be found through the thread's
     * context class loader (else this class's own loader).
     */
    public static boolean unloadApollo() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ApolloConfigChecker.class.getClassLoader();
        }
        try {
            // initialize=false: the lookup runs no Apollo static initializer.
            Class.forName(APOLLO_CONFIG_SERVICE, false, cl);
            return false;
        } catch (Throwable e) {
            return true;
        }
    }
}

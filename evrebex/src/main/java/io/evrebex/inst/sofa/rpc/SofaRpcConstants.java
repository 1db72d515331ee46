package io.evrebex.inst.sofa.rpc;

/**
 * SOFARPC shared header map keys.
 */
public class SofaRpcConstants {

    /** Key for the request headers map. */
    public static final String KEY_HEADERS = "headers";

    /** Key for {@link SofaRpcAdapter#getProtocol()}, `sofa` or `bolt`. */
    public static final String KEY_PROTOCOL = "protocol";

    /** Key for the server group name. */
    public static final String KEY_GROUP = "group";

    /** Key for the server version. */
    public static final String KEY_VERSION = "version";

    /**
     * Key for the target service unique name, set by {@link SofaRpcAdapter#getRequestHeaders()}.
     */
    public static final String KEY_UNIQUE_ID = "uniqueId";

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private SofaRpcConstants() {
    }
}

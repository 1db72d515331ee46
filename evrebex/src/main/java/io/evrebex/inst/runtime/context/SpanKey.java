package io.evrebex.inst.runtime.context;

/**
 * Type-safe key for storing one-shot guard flags in {@link SpContext} attachments.
 */
public final class SpanKey {

    /**
     * One shared marker object is used because only the presence of the attachment counts, not its
     * value.
     */
    private static final Object PRESENT = new Object();

    public static final SpanKey DB_CLIENT = new SpanKey("sp.span-key.db-client");

    public static final SpanKey HTTP_CLIENT = new SpanKey("sp.span-key.http-client");

    public static final SpanKey RPC_CLIENT = new SpanKey("sp.span-key.rpc-client");

    public static final SpanKey CACHE = new SpanKey("sp.span-key.cache");

    public static final SpanKey PRODUCER = new SpanKey("sp.span-key.producer");

    public static final SpanKey CONSUMER_RECEIVE = new SpanKey("sp.span-key.consumer-receive");

    public static final SpanKey CONSUMER_PROCESS = new SpanKey("sp.span-key.consumer-process");


    private final String name;

    /**
     * The constructor is private, so the keys are exactly the constants above, each with its own
     * attachment name.
     */
    private SpanKey(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * Get guard value from context attachment (null if not set or ctx is null).
     */
    public Object fromContextOrNull(SpContext ctx) {
        if (ctx == null) {
            return null;
        }
        return ctx.getAttachment(name);
    }

    /**
     * Store the guard flag in context only if not already present.
     *
     * @return true if flag was newly stored, false if already present
     */
    public boolean storeInContext(SpContext ctx) {
        if (ctx == null) {
            return false;
        }
        // Only the first store in a context returns true; later calls return false until
        // clearFromContext removes the flag.
        if (ctx.getAttachment(name) != null) {
            return false;
        }
        ctx.setAttachment(name, PRESENT);
        return true;
    }

    /**
     * Clear the guard flag from context attachment.
     * Safe to call with null ctx.
     */
    public void clearFromContext(SpContext ctx) {
        if (ctx == null) {
            return;
        }
        // After removal, a later storeInContext on the same context succeeds again.
        ctx.removeAttachment(name);
    }

    @Override
    public String toString() {
        return "SpanKey{" + name + "}";
    }
}

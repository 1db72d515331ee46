package io.evrebex.inst.runtime.request;

/**
 * A hook around an entry request, found through ServiceLoader and called by
 * {@link RequestHandlerManager} for the entries of its name (e.g. "ServletV3").
 *
 * @param <Q> the entry's request type
 * @param <P> the entry's response type
 */
public interface RequestHandler<Q, P> {

    /**
     * The entry this handler serves; several handlers may share one name.
     */
    String name();

    /**
     * Before the context is created.
     */
    void preHandle(Q request);

    /**
     * Right after the context is created and bound.
     */
    void handleAfterCreateContext(Q request);

    /**
     * After the entry has run, before its mocker is recorded or replayed.
     */
    void postHandle(Q request, P response);
}

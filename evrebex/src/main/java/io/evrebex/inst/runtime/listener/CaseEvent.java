package io.evrebex.inst.runtime.listener;

/**
 * A step of an entry request's case: enter (before the skip checks), create (the context is to be
 * built from the inbound trace context) and exit (the entry has been handled).
 */
public class CaseEvent {

    public enum Action {
        ENTER,
        CREATE,
        EXIT
    }

    private static final CaseEvent ENTER_EVENT = new CaseEvent(Action.ENTER, null);

    private static final CaseEvent EXIT_EVENT = new CaseEvent(Action.EXIT, null);

    private final Action action;

    /**
     * Only a create event carries a source.
     */
    private final EventSource source;

    private CaseEvent(Action action, EventSource source) {
        this.action = action;
        this.source = source;
    }

    public static CaseEvent ofEnterEvent() {
        return ENTER_EVENT;
    }

    public static CaseEvent ofExitEvent() {
        return EXIT_EVENT;
    }

    /**
     * A null source is treated as an empty one: a record case with fresh ids.
     */
    public static CaseEvent ofCreateEvent(EventSource source) {
        return new CaseEvent(Action.CREATE, source != null ? source : EventSource.empty());
    }

    public Action getAction() {
        return action;
    }

    public EventSource getSource() {
        return source;
    }
}

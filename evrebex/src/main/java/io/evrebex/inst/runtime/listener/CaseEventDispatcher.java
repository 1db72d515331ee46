package io.evrebex.inst.runtime.listener;

/**
 * Routes the case events of the entry advices to {@link EventProcessor}.
 */
public class CaseEventDispatcher {

    private CaseEventDispatcher() {
    }

    public static void onEvent(CaseEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getAction()) {
            case CREATE:
                EventProcessor.onCreate(event.getSource());
                break;
            case EXIT:
                EventProcessor.onExit();
                break;
            default:
                // ENTER marks the start of a request before its skip checks; the context is built
                // only by CREATE, so there is nothing to do yet.
                break;
        }
    }
}

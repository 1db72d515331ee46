package io.evrebex.example.javax;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.util.MockUtils;

/**
 * Run under the agent by AgentHealthTest: records one HTTP_CLIENT mocker "/burst", waits args[1] ms
 * (the agent sends it meanwhile, so the sending path is warm), then records args[0] more in one case
 * as fast as it can, prints the case's trace id and returns (the JVM then shuts down, and lives on args[2] ms
 * more when given, in a shutdown hook of its own).
 */
public class BurstMain {

    public static void main(String[] args) throws Exception {
        long linger = args.length > 2 ? Long.parseLong(args[2]) : 0;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Thread.sleep(linger);
            } catch (InterruptedException ignored) {
            }
        }));
        MockUtils.recordMocker(MockUtils.createHttpClient("/warm-up"));
        Thread.sleep(Long.parseLong(args[1]));
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.empty()));
        System.out.println("traceId: " + ContextManager.currentContext().getTraceId());
        for (int i = Integer.parseInt(args[0]); i > 0; i--) {
            Mocker mocker = MockUtils.createHttpClient("/burst");
            mocker.getTargetRequest().setBody("n=" + i);
            MockUtils.recordMocker(mocker);
        }
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
    }
}

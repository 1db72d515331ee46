package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.listener.CaseEvent;
import io.evrebex.inst.runtime.listener.CaseEventDispatcher;
import io.evrebex.inst.runtime.listener.EventSource;
import io.evrebex.inst.runtime.util.MockUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The started agent: a program run with -javaagent installs the modules, reaches sp-server and
 * exits; the agent's collector saves a mocker to sp-server and gets it back in replay.
 */
class AgentStartTest {

    @BeforeAll
    static void startSp() throws Exception {
        SpStandIn.start();
    }

    @Test
    void programRunsToItsEndUnderTheAgent() throws Exception {
        recordQuote();
        String javaHome = System.getProperty("java.home");
        Process process = new ProcessBuilder(javaHome + File.separator + "bin" + File.separator + "java",
                "-javaagent:" + new File("../../evrebex/target/evrebex-agent.jar").getAbsolutePath(),
                "-Dsp.api.url=" + SpStandIn.spUrl(""), "-Dsp.app.id=" + System.getProperty("sp.app.id"),
                "-cp", System.getProperty("java.class.path"), BotReplayMain.class.getName(), "/quote")
                .redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the JVM exits");
        String output = read(process.getInputStream());
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("module installed: jdk-httpclient"), output);
        assertTrue(output.contains("plan: plan-"), output);
        assertTrue(output.contains("preSend: ") && !output.contains("preSend: null"), output);
        assertTrue(output.contains("operation: /quote"), output);
    }

    @Test
    void savedMockerComesBackInReplay() throws Exception {
        String traceId = recordQuote();

        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(
                EventSource.ofTraceContext(traceId, "replay", null, null, null, null, "replay-1")));
        Mocker request = MockUtils.createHttpClient("/quote");
        request.getTargetRequest().setBody("symbol=ABC");
        assertEquals("101", MockUtils.replayBody(request));
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
    }

    /**
     * Records a case with one HTTP_CLIENT mocker "/quote" and waits until sp-server has it.
     */
    private static String recordQuote() throws Exception {
        CaseEventDispatcher.onEvent(CaseEvent.ofCreateEvent(EventSource.empty()));
        String traceId = ContextManager.currentContext().getTraceId();
        Mocker mocker = MockUtils.createHttpClient("/quote");
        mocker.getTargetRequest().setBody("symbol=ABC");
        mocker.getTargetResponse().setBody("101");
        mocker.getTargetResponse().setType(String.class.getName());
        MockUtils.recordMocker(mocker);
        CaseEventDispatcher.onEvent(CaseEvent.ofExitEvent());
        assertEquals(1, SpStandIn.mockers(traceId, 1).size());
        return traceId;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

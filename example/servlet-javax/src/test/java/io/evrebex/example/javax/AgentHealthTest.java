package io.evrebex.example.javax;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Health jobs, each in a JVM of its own started with the agent and its settings: sampling by
 * sp.samples.count, the record rate lowered under a memory load and restored after it (status
 * reports), the drop report of a full buffer, and the buffer drained and reported at shutdown, the last report.
 */
class AgentHealthTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeAll
    static void startSp() throws Exception {
        SpStandIn.start();
    }

    @Test
    void onlySampledRequestsAreRecorded() throws Exception {
        int port = freePort();
        Process app = agentJvm("sampling-app", Arrays.asList("-Dsp.samples.count=2", "-Drecording.skipFirst=1",
                "-Dsp.resource.enabled=false"), ExampleApp.class, String.valueOf(port));
        try {
            waitUp("http://127.0.0.1:" + port + "/");
            String url = "http://127.0.0.1:" + port + "/hold?mb=0";
            List<String> recorded = new ArrayList<>();
            for (int i = 0; i < 60; i++) {
                SpStandIn.Response response = SpStandIn.call("GET", url, null, null);
                assertEquals(200, response.status);
                if (response.header("sp-record-id") != null) {
                    assertTrue(i > 0, "the first request is skipped");
                    recorded.add(response.header("sp-record-id"));
                }
            }
            assertEquals(2, recorded.size(), "recorded " + recorded);
            for (String traceId : recorded) {
                assertEquals("/hold", SpStandIn.mockers(traceId, 1).get(0).path("operationName").asText());
            }
        } finally {
            app.destroy();
            app.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void memoryLoadLowersTheRecordRateAndItsEndRestoresIt() throws Exception {
        int port = freePort();
        Process app = agentJvm("health-app", Arrays.asList("-Xmx512m", "-Dsp.resource.intervalSeconds=1",
                "-Dsp.resource.memoryThreshold=0.5", "-Dsp.resource.cpuThreshold=1.1", "-Dsp.report.intervalSeconds=1"), ExampleApp.class, String.valueOf(port));
        try {
            String url = "http://127.0.0.1:" + port + "/hold?mb=";
            waitUp(url + 0);
            report("/api/agent/status", "health-app", 0, s -> s.path("currentRate").asText().equals("1.0"));

            assertEquals("held 300 MB", SpStandIn.call("GET", url + 300, null, null).body);
            // a report may fall between the monitor's flag and its rate change, so the whole state is awaited
            JsonNode degraded = report("/api/agent/status", "health-app", 0,
                    s -> s.path("decelerateCode").asInt() == 2 && s.path("currentRate").asText().equals("0.1"));
            assertEquals(1, degraded.path("healthState").asInt());

            int seen = reports("/api/agent/status", "health-app").size();
            SpStandIn.call("GET", url + 0, null, null);
            JsonNode restored = report("/api/agent/status", "health-app", seen,
                    s -> s.path("healthState").asInt() == 0 && s.path("currentRate").asText().equals("1.0"));
            assertEquals(0, restored.path("decelerateCode").asInt());
        } finally {
            app.destroy();
            app.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void mockersDroppedByAFullBufferAreReported() throws Exception {
        Process burst = agentJvm("burst-app", Arrays.asList("-Dsp.report.intervalSeconds=1"),
                BurstMain.class, "14000", "5000");
        assertTrue(burst.waitFor(60, TimeUnit.SECONDS), "the JVM exits");

        JsonNode stats = report("/api/agent/drops", "burst-app", 0, s -> s.path("bufferFull").asLong() > 0);
        JsonNode details = report("/api/agent/drops/details", "burst-app", 0, s -> s.path("records").size() > 0);
        JsonNode row = details.at("/records/0/rows/0");
        assertEquals("BUFFER", row.path("stage").asText());
        assertEquals("QUEUE_FULL", row.path("reason").asText());
        assertEquals("/burst", row.path("operation").asText());
    }

    @Test
    void shutdownDrainsTheBufferAndReportsIt() throws Exception {
        Process burst = agentJvm("shutdown-app", Arrays.asList("-Dsp.report.intervalSeconds=1"),
                BurstMain.class, "60", "5000", "5000");
        assertTrue(burst.waitFor(60, TimeUnit.SECONDS), "the JVM exits");
        String output = new String(Files.readAllBytes(log("shutdown-app").toPath()), StandardCharsets.UTF_8);
        String traceId = output.substring(output.indexOf("traceId: ") + 9).split("\\s")[0];

        JsonNode status = report("/api/agent/status", "shutdown-app", 0, s -> "SHUTDOWN".equals(s.path("agentStatus").asText()));
        assertEquals("DRAINED", status.path("shutdownReason").asText(), status.toString());
        assertEquals(0, status.path("shutdownBufferRemaining").asInt());
        assertTrue(status.path("shutdownDrained").asInt() > 0, status.toString());
        assertEquals(0, status.path("shutdownFailed").asInt());
        assertEquals(60, SpStandIn.mockers(traceId, 60).size());
        JsonNode all = reports("/api/agent/status", "shutdown-app");
        assertEquals(status, all.get(all.size() - 1), "nothing after the shutdown status: " + all);
    }

    private static Process agentJvm(String appId, List<String> options, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-javaagent:" + new File("../../evrebex/target/evrebex-agent.jar").getAbsolutePath(),
                "-Dsp.api.url=" + SpStandIn.spUrl(""), "-Dsp.app.id=" + appId));
        command.addAll(options);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log(appId)).start();
    }

    /** The JVM's output, kept in target/ for a look after a failure. */
    private static File log(String appId) {
        return new File("target", appId + ".log");
    }

    private static JsonNode reports(String path, String appId) throws Exception {
        return MAPPER.readTree(SpStandIn.call("GET", SpStandIn.spUrl(path + "?appId=" + appId), null, null).body);
    }

    /** The first report on path from appId, from the from-th on, that matches; waits up to 30 s. */
    private static JsonNode report(String path, String appId, int from, Predicate<JsonNode> match) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            JsonNode list = reports(path, appId);
            for (int i = from; i < list.size(); i++) {
                if (match.test(list.get(i))) {
                    return list.get(i);
                }
            }
            Thread.sleep(300);
        }
        throw new AssertionError("no matching report on " + path + ": " + reports(path, appId));
    }

    private static void waitUp(String url) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                SpStandIn.call("GET", url, null, null);
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

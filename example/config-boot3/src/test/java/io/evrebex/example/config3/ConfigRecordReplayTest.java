package io.evrebex.example.config3;

import io.evrebex.example.support.SpStandIn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;


import java.io.File;



import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jakarta (ServletV5) handlers: the application records its Spring and Nacos
 * configuration under a batch number; restarted with changed configuration, a replay request
 * carrying that batch number answers with the recorded values. sp-server and the application
 * (with the agent) run as processes of their own, as a user starts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigRecordReplayTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SPRING = "/config/spring";
    private static final String NACOS = "/config/nacos?dataId=demo.properties";

    private static Path dir;
    private static Process sp;
    private static Process app;
    private static final Map<String, String> recordIds = new HashMap<>();
    private static final Map<String, String> recordedBodies = new HashMap<>();
    private static String batch;

    @BeforeAll
    static void recordThenRestartWithChangedConfig() throws Exception {
        dir = Files.createTempDirectory("config-boot2");
        sp = start("sp-server", "-jar", System.getProperty("sp.server.jar"), System.getProperty("sp.port"));
        writeConfig("rate=10");
        app = startApp("record", "--demo.greeting=hello", "--demo.limit=5");
        for (String path : Arrays.asList(SPRING, NACOS)) {
            SpStandIn.Response response = call(path, null);
            recordIds.put(path, response.header("sp-record-id"));
            recordedBodies.put(path, response.body);
        }
        assertEquals("demo.greeting=hello, demo.limit=5", recordedBodies.get(SPRING));
        batch = configMocker(null, "spring:environment").path("traceId").asText();

        stop(app);
        writeConfig("rate=99");
        app = startApp("replay", "--demo.greeting=changed", "--demo.limit=9");
        // the real values, before any replay
        assertEquals("demo.greeting=changed, demo.limit=9", call(SPRING, null).body);
        assertEquals("rate=99\n", call(NACOS, null).body);
    }

    @AfterAll
    static void stopAll() throws Exception {
        stop(app);
        stop(sp);
    }

    @Test
    @Order(1)
    void springRecordThenReplay() throws Exception {
        JsonNode mocker = configMocker(batch, "spring:environment");
        assertTrue(mocker.at("/targetResponse/body").asText().contains("\"demo.greeting\":\"hello\""));
        assertEquals(recordedBodies.get(SPRING), replay(SPRING));
    }

    @Test
    @Order(2)
    void nacosRecordThenReplay() throws Exception {
        configMocker(batch, "nacos:DEFAULT_GROUP/demo.properties");
        assertEquals("rate=10\n", replay(NACOS));
        // the Nacos replay lasts the request only
        assertEquals("rate=99\n", call(NACOS, null).body);
    }

    private static String replay(String path) throws Exception {
        String recordId = recordIds.get(path);
        Map<String, String> headers = new HashMap<>();
        headers.put("traceparent", "00-" + recordId + "-00f067aa0ba902b7-01");
        headers.put("tracestate", "sp=mode:replay;tid:" + recordId + ";rid:replay-" + recordId);
        headers.put("sp_replay_prepare_dependency", batch);
        SpStandIn.Response response = call(path, headers);
        assertEquals("replay-" + recordId, response.header("sp-replay-id"));
        return response.body;
    }

    /**
     * The config mocker saved under the trace id (any when null), waiting for the agent's buffer.
     */
    private static JsonNode configMocker(String traceId, String operation) throws Exception {
        String url = "http://127.0.0.1:" + System.getProperty("sp.port") + "/api/storage/mockers"
                + (traceId == null ? "" : "?traceId=" + traceId);
        for (int i = 0; i < 50; i++) {
            for (JsonNode mocker : MAPPER.readTree(get(url, null).body)) {
                if ("CONFIG_FILE".equals(mocker.path("categoryType").asText())
                        && operation.equals(mocker.path("operationName").asText())) {
                    return mocker;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no config mocker " + operation + " under " + traceId);
    }

    private static void writeConfig(String nacosContent) throws Exception {
        Path nacos = dir.resolve("nacos/nacos/config/fixed-127.0.0.1_" + System.getProperty("nacos.port")
                + "_nacos/data/config-data/DEFAULT_GROUP/demo.properties");
        Files.createDirectories(nacos.getParent());
        Files.write(nacos, (nacosContent + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Process startApp(String name, String... args) throws Exception {
        String classpath = System.getProperty("app.classes") + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get(System.getProperty("app.classpath.file"))), StandardCharsets.UTF_8).trim();
        List<String> command = new ArrayList<>(Arrays.asList(
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dsp.api.url=http://127.0.0.1:" + System.getProperty("sp.port"), "-Dsp.app.id=example-config3",
                "-DJM.SNAPSHOT.PATH=" + dir.resolve("nacos"),
                "-cp", classpath, ConfigApp.class.getName(),
                "--server.port=" + System.getProperty("app.port"),
                "--nacos.server-addr=127.0.0.1:" + System.getProperty("nacos.port")));
        command.addAll(Arrays.asList(args));
        Process process = start("app-" + name, command.toArray(new String[0]));
        Path log = Paths.get("target", "app-" + name + ".log");
        for (int i = 0; i < 240; i++) {
            String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            if (text.contains("Started ConfigApp")) {
                return process;
            }
            assertTrue(process.isAlive(), "the application stopped, see " + log);
            Thread.sleep(500);
        }
        throw new AssertionError("the application did not start, see " + log);
    }

    /**
     * A java process whose output goes to target/NAME.log.
     */
    private static Process start(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(args));
        File log = new File("target", name + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (name.equals("sp-server")) {
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("listening"); i++) {
                Thread.sleep(100);
            }
        }
        return process;
    }

    private static void stop(Process process) throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    private static SpStandIn.Response call(String path, Map<String, String> headers) throws Exception {
        return get("http://127.0.0.1:" + System.getProperty("app.port") + path, headers);
    }

    private static SpStandIn.Response get(String url, Map<String, String> headers) throws Exception {
        SpStandIn.Response response = SpStandIn.call("GET", url, null, headers);
        assertEquals(200, response.status, response.body);
        return response;
    }
}

package io.evrebex.example.config;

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
 * The application records its Spring, Apollo and Nacos configuration under a batch
 * number; restarted with changed configuration, a replay request carrying that batch number
 * answers with the recorded values. sp-server and the application (with the agent) run as
 * processes of their own, as a user starts them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigRecordReplayTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SPRING = "/config/spring";
    private static final String APOLLO = "/config/apollo";
    private static final String NACOS = "/config/nacos?dataId=demo.properties";
    /** First read after the first captured-list flush. */
    private static final String SHOP = "/config/nacos?dataId=shop.properties";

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
        writeConfig("hello from apollo", "rate=10", "discount=15");
        app = startApp("record", "--demo.greeting=hello", "--demo.limit=5");
        for (String path : Arrays.asList(SPRING, APOLLO, NACOS, SHOP)) {
            SpStandIn.Response response = call(path, null);
            recordIds.put(path, response.header("sp-record-id"));
            recordedBodies.put(path, response.body);
        }
        assertEquals("demo.greeting=hello, demo.limit=5", recordedBodies.get(SPRING));
        batch = configMocker(null, "spring:environment").path("traceId").asText();

        stop(app);
        writeConfig("changed apollo", "rate=99", "discount=40");
        app = startApp("replay", "--demo.greeting=changed", "--demo.limit=9");
        // the real values, before any replay
        assertEquals("demo.greeting=changed, demo.limit=9", call(SPRING, null).body);
        assertEquals("apollo.greeting=changed apollo", call(APOLLO, null).body);
        assertEquals("rate=99\n", call(NACOS, null).body);
        assertEquals("discount=40\n", call(SHOP, null).body);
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
        String entry = get("http://127.0.0.1:" + System.getProperty("sp.port") + "/api/storage/mockers?traceId="
                + recordIds.get(SPRING), null).body;
        assertEquals(batch, MAPPER.readTree(entry).get(0).at("/targetRequest/attributes/configBatchNo").asText());
        assertEquals(recordedBodies.get(SPRING), replay(SPRING));
    }

    @Test
    @Order(2)
    void apolloRecordThenReplay() throws Exception {
        JsonNode mocker = configMocker(batch, "application");
        assertEquals("{\"apollo.greeting\":\"hello from apollo\"}", mocker.at("/targetResponse/body").asText());
        assertEquals("apollo.greeting=hello from apollo", replay(APOLLO));
    }

    @Test
    @Order(3)
    void nacosRecordThenReplay() throws Exception {
        configMocker(batch, "nacos:DEFAULT_GROUP/demo.properties");
        assertEquals("rate=10\n", replay(NACOS));
        assertEquals("discount=15\n", replay(SHOP));
        // the Nacos replay lasts the request only
        assertEquals("rate=99\n", call(NACOS, null).body);
        assertEquals("discount=40\n", call(SHOP, null).body);
    }

    /**
     * A replay request replays every config source, and the replayed Spring and Apollo values
     * stay process-wide until the restore, one minute after the last replay.
     */
    @Test
    @Order(4)
    void realValuesBackAfterRestore() throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        String spring = null;
        String apollo = null;
        while (System.currentTimeMillis() < deadline) {
            spring = call(SPRING, null).body;
            apollo = call(APOLLO, null).body;
            if (spring.contains("changed") && apollo.contains("changed")) {
                break;
            }
            Thread.sleep(2_000);
        }
        assertEquals("demo.greeting=changed, demo.limit=9", spring);
        assertEquals("apollo.greeting=changed apollo", apollo);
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

    private static void writeConfig(String apolloGreeting, String nacosContent, String shopContent) throws Exception {
        Path apollo = dir.resolve("apollo/demo-app/config-cache/demo-app+default+application.properties");
        Path nacos = dir.resolve("nacos/nacos/config/fixed-127.0.0.1_" + System.getProperty("nacos.port")
                + "_nacos/data/config-data/DEFAULT_GROUP/demo.properties");
        Files.createDirectories(apollo.getParent());
        Files.createDirectories(nacos.getParent());
        Files.write(apollo, ("apollo.greeting=" + apolloGreeting + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(nacos, (nacosContent + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(nacos.resolveSibling("shop.properties"), (shopContent + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Process startApp(String name, String... args) throws Exception {
        String classpath = System.getProperty("app.classes") + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get(System.getProperty("app.classpath.file"))), StandardCharsets.UTF_8).trim();
        List<String> command = new ArrayList<>(Arrays.asList(
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dsp.api.url=http://127.0.0.1:" + System.getProperty("sp.port"), "-Dsp.app.id=example-config",
                "-Denv=Local", "-Dapp.id=demo-app", "-Dapollo.cache-dir=" + dir.resolve("apollo"),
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

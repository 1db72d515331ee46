package io.evrebex.example.sofa;

import io.evrebex.example.support.SpStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Through the agent: a call to the SOFA provider records its entry mocker and the consumer call it
 * makes under one id; the same call with replay properties gets the recorded answer with the called
 * provider stopped.
 */
class SofaAppTest {
    /** Request properties the test's own consumer adds, as a replaying caller would. */
    private static final Map<String, Object> PROPS = new HashMap<>();

    @Test
    void providerRecordsConsumerCallAndReplaysIt() throws Exception {
        SpStandIn.start();
        int frontPort = freePort();
        ServerConfig back = SofaApp.start(frontPort, freePort());
        FrontService front = SofaApp.consumer(FrontService.class, frontPort)
                .setFilterRef(Collections.singletonList(new Filter() {
                    @Override
                    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) {
                        PROPS.forEach(request::addRequestProp);
                        return invoker.invoke(request);
                    }
                }))
                .refer();

        String recorded = front.greet("bob");
        assertEquals("front got: back says hello bob", recorded);
        String traceId = providerTraceId();
        List<String> kinds = SpStandIn.mockers(traceId, 3).stream()
                .map(m -> m.get("categoryType").asText() + " " + m.get("operationName").asText())
                .collect(Collectors.toList());
        assertTrue(kinds.contains("SOFA_PROVIDER " + FrontService.class.getName() + ".greet"), kinds.toString());
        assertTrue(kinds.contains("SOFA_CONSUMER " + BackService.class.getName() + ".hello"), kinds.toString());

        back.destroy();
        PROPS.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
        PROPS.put("tracestate", "sp=mode:replay;tid:" + traceId + ";rid:replay-" + traceId);
        assertEquals(recorded, front.greet("bob"));
    }

    private static String providerTraceId() throws Exception {
        for (int i = 0; i < 50; i++) {
            for (JsonNode m : new com.fasterxml.jackson.databind.ObjectMapper()
                    .readTree(SpStandIn.call("GET", SpStandIn.spUrl("/api/storage/mockers"), null, null).body)) {
                if ("SOFA_PROVIDER".equals(m.get("categoryType").asText())) {
                    return m.get("traceId").asText();
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no SOFA_PROVIDER mocker saved");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

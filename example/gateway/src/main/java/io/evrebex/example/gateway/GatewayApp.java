package io.evrebex.example.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Host application for the agent: a Spring Cloud Gateway 3.1 app (Boot 2.7) with one route,
 * /api/** to the upstream given by the property upstream.url.
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -cp example/gateway/target/classes:... io.evrebex.example.gateway.GatewayApp
 * --server.port=8080 --upstream.url=http://127.0.0.1:9000
 */
@SpringBootApplication
public class GatewayApp {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApp.class, args);
    }
}

package io.evrebex.example.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import java.util.Properties;

/**
 * Host application for configuration record and replay: Spring Boot 2.7 on embedded Tomcat (javax).
 * Its configuration comes from application.properties (a @Value field, a @ConfigurationProperties
 * bean), from Apollo in Local mode (its cache dir) and from Nacos (its failover snapshot, no server).
 *
 * <p>java -javaagent:evrebex/target/evrebex-agent.jar -Dsp.api.url=http://127.0.0.1:8090
 * -Dsp.app.id=demo -Denv=Local -Dapp.id=demo-app -Dapollo.cache-dir=example/config-boot2/apollo-cache
 * -DJM.SNAPSHOT.PATH=example/config-boot2/nacos-snapshot -cp APP_CLASSPATH
 * io.evrebex.example.config.ConfigApp --server.port=8080
 */
@SpringBootApplication
@EnableApolloConfig
@EnableConfigurationProperties(DemoProperties.class)
public class ConfigApp {

    public static void main(String[] args) {
        SpringApplication.run(ConfigApp.class, args);
    }

    @Bean
    ConfigService nacosConfigService(@Value("${nacos.server-addr}") String serverAddr) throws NacosException {
        Properties properties = new Properties();
        properties.setProperty("serverAddr", serverAddr);
        return NacosFactory.createConfigService(properties);
    }
}

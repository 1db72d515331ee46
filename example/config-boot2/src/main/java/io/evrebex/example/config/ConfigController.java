package io.evrebex.example.config;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * One endpoint per configuration source; each answers with the values the application sees now.
 */
@RestController
public class ConfigController {

    @Value("${demo.greeting}")
    private String greeting;

    @Value("${apollo.greeting}")
    private String apolloGreeting;

    private final DemoProperties properties;
    private final ConfigService nacos;

    public ConfigController(DemoProperties properties, ConfigService nacos) {
        this.properties = properties;
        this.nacos = nacos;
    }

    @GetMapping("/config/spring")
    public String spring() {
        return "demo.greeting=" + greeting + ", demo.limit=" + properties.getLimit();
    }

    @GetMapping("/config/apollo")
    public String apollo() {
        return "apollo.greeting=" + apolloGreeting;
    }

    @GetMapping("/config/nacos")
    public String nacos(@RequestParam String dataId) throws NacosException {
        return nacos.getConfig(dataId, "DEFAULT_GROUP", 3000);
    }
}

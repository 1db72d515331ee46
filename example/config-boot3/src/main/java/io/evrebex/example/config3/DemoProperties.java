package io.evrebex.example.config3;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The @ConfigurationProperties bean: demo.limit.
 */
@ConfigurationProperties(prefix = "demo")
public class DemoProperties {
    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}

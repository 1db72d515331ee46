package io.evrebex.inst.runtime.config.listener;

import io.evrebex.agent.bootstrap.Config;

/**
 * Callback through which a component receives the agent Config.
 */
public interface ConfigListener {

    /**
     * load config
     *
     * @param evrebexConfig 系统配置
     */
    void load(Config evrebexConfig);

}

package io.evrebex.inst.runtime.spi;

import io.evrebex.agent.bootstrap.model.SpMocker;

/**
 * Adds tags to a recorded entry mocker, found through ServiceLoader.
 */
public interface MockerTagEnricher {

    void enrich(SpMocker mocker);
}

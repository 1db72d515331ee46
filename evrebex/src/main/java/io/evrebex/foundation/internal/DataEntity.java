package io.evrebex.foundation.internal;

import io.evrebex.agent.bootstrap.model.Mocker;

/**
 * One entry of the {@link MockEntityBuffer}: a recorded mocker waiting to be sent.
 */
public final class DataEntity {

    private final Mocker mocker;

    public DataEntity(Mocker mocker) {
        this.mocker = mocker;
    }

    public Mocker getMocker() {
        return mocker;
    }
}

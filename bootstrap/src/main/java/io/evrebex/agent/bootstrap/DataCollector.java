/*
 * Contract for a collector that is started, saves mocker batches, invalidates cases by id, answers
 * mock queries by URL and strategy, and reports an order value.
 */
package io.evrebex.agent.bootstrap;

import io.evrebex.agent.bootstrap.model.MockStrategyEnum;
import io.evrebex.agent.bootstrap.model.Mocker;
import io.evrebex.agent.bootstrap.model.QueryMockResult;

import java.util.List;

public interface DataCollector {

    void start();

    void save(List<Mocker> mockers);

    void invalidCase(String caseId);

    QueryMockResult query(String url, MockStrategyEnum mockStrategyEnum);

    String queryAll(String projectId);

    int order();

}

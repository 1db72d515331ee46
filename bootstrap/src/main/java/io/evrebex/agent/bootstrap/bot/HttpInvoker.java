/*
 * Calls that HttpService forwards unchanged to whichever implementation setInvoker installed.
 */
package io.evrebex.agent.bootstrap.bot;

import io.evrebex.agent.bootstrap.internal.ThreeElementPair;

public interface HttpInvoker {
    ThreeElementPair<String, String, String> createPlan(String body);
    void stopPlan(String planId, String realCount);

    String preSend(String body);
    void postSend(String body);
    String getOperation(String appId, String operationName);

}

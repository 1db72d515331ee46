/*
 * Callers reach the invoker through the static INSTANCE, which stays null until setInvoker first
 * runs, so any call made before then has no target.
 */
package io.evrebex.agent.bootstrap.bot;

import io.evrebex.agent.bootstrap.internal.ThreeElementPair;

/**
 * Delegates every call to the {@link HttpInvoker} registered via {@link #setInvoker(HttpInvoker)}.
 */
public class HttpService {
	public static HttpService INSTANCE;

	private HttpInvoker invoker;

	private HttpService(HttpInvoker invoker) {
		this.invoker = invoker;
	}
	public ThreeElementPair<String, String, String> createPlan(String body) {
		return this.invoker.createPlan(body);
	}
	public void stopPlan(String planId, String realCount) {
		this.invoker.stopPlan(planId, realCount);
	}

	public String preSend(String body) {
		return this.invoker.preSend(body);
	}
	public void postSend(String body) {
		this.invoker.postSend(body);
	}
	public  String getOperation(String appId, String operationName) {
		return this.invoker.getOperation(appId, operationName);
	}
	
	/**
	 * Each call builds a new HttpService, so code holding an earlier INSTANCE keeps the previous
	 * invoker.
	 */
	public static  void setInvoker(HttpInvoker invoker) {
		INSTANCE = new HttpService(invoker);
	}
}

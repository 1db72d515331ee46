/*
 * Sends replay-plan requests to a local replay service over HTTP through BotReplayHttpClientUtil,
 * with each endpoint URL built by ApiUrl.url. createPlan and preSend post JSON, then block on the
 * asynchronous result for up to 60 and 3 seconds. Each reads the reply body into one of the nested
 * envelope classes. getOperation sends a GET and waits up to 10 seconds for the raw body. stopPlan
 * and postSend never wait: stopPlan hands finishPlan to TimerService to run a minute later, and
 * postSend drops its future. Each blocking method logs a warning and returns null on any failure.
 */
package io.evrebex.foundation.services;

import io.evrebex.agent.bootstrap.ApiUrl;
import io.evrebex.agent.bootstrap.bot.HttpInvoker;
import io.evrebex.agent.bootstrap.internal.ThreeElementPair;
import io.evrebex.foundation.model.HttpClientResponse;
import io.evrebex.foundation.util.httpclient.BotReplayHttpClientUtil;
import io.evrebex.inst.runtime.log.LogManager;
import io.evrebex.inst.runtime.serializer.Serializer;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import com.google.auto.service.AutoService;

/**
 * Registered as an HttpInvoker service provider so it can be found through ServiceLoader without a
 * direct reference.
 */
@AutoService(HttpInvoker.class)
public class HttpInvokerImpl implements HttpInvoker {

    /**
     * Returns the plan id, exclusion dependencies and multi-service config id in that order, or
     * null if the call fails, takes longer than 60 seconds, or the reply has no data.
     */
    @Override
    public ThreeElementPair<String, String, String> createPlan(String postData) {
        try {
            // The calling thread blocks on get below. An exception thrown inside thenApply, or a
            // timeout, reaches the catch at the end.
            return BotReplayHttpClientUtil.postAsyncWithJson(
                    ApiUrl.url("/api/replay/local/queryCaseId"),
                    postData,
                    null
            ).thenApply(response -> {
                if (response == null) {
                    LogManager.warn("[EvreBex]createPlan", "Failed to create plan: null response");
                    return null;
                }
                String body = response.getBody();
                CommonResponse commonResponse = Serializer.deserialize(body, CommonResponse.class);
                QueryBotReplayCaseIdResponse cpResponse;
                // The assignment inside the condition only runs when commonResponse is non-null.
                // The result and desc fields are not checked, only data.
                if (commonResponse == null || (cpResponse = commonResponse.getData()) == null) {
                    LogManager.warn("[EvreBex]createPlan", "Failed to create plan: no data");
                    return null;
                }
                LogManager.info("[EvreBex]createPlan", "Created plan id: " + cpResponse.getPlanId() + " with msConfigId: " + cpResponse.getMultiServiceConfigId());
                String planId = cpResponse.getPlanId();
                String exclusions = cpResponse.getExclusionDependencies();
                String msConfigId = cpResponse.getMultiServiceConfigId();
                // Any of the three values may be null, because only the data object itself is
                // checked.
                return ThreeElementPair.of(planId, exclusions, msConfigId);
            }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeouts, failed requests and parse errors all end here, so callers get the same
            // null as for a reply that has no data.
            LogManager.warn("[EvreBex]createPlan", "Failed to create plan: " + e.getMessage());
            return null;
        }

    }

    @Override
    public void stopPlan(String planId, String realCount) {
        // Returns at once. The finish request is sent one minute later on the timer, not now.
        TimerService.schedule(() -> finishPlan(planId, realCount), 1, TimeUnit.MINUTES);
    }

    /**
     * Runs from the timer task that stopPlan scheduled, not on the thread that called stopPlan.
     */
    private void finishPlan(String planId, String realCount) {
        LogManager.info("[EvreBex]Finished plan", "PlanID: "  + planId + ", " + realCount);
        // planId and realCount are appended to the query string as given, with no encoding.
        String uri = ApiUrl.url("/api/replay/local/finishPlan")
                + "?planId=" + planId + "&realCount=" + realCount;
        // Fire-and-forget: the returned future is not awaited, so the outcome is not seen here.
        BotReplayHttpClientUtil.getAsync(uri);
    }

    /**
     * Returns the reply's data string, or null on failure or after 3 seconds. The short limit
     * keeps the caller waiting no longer than that.
     */
    @Override
    public String preSend(String postData) {
        try {
            return BotReplayHttpClientUtil.postAsyncWithJson(
                    ApiUrl.url("/api/replay/local/preSend"),
                    postData,
                    null
            ).thenApply(response -> {
                if (response == null) {
                    LogManager.warn("[EvreBex]preSend", "Failed to preSend: null response");
                    return null;
                }
                String body = response.getBody();
                PreSendResponse commonResponse = Serializer.deserialize(body, PreSendResponse.class);
                if (commonResponse == null) {
                    LogManager.warn("[EvreBex]preSend", "Failed to preSend: no data");
                    return null;
                }
                // Unlike createPlan, a parsed envelope whose data is null is passed back as null
                // with no warning.
                return commonResponse.getData();
            }).get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogManager.warn("[EvreBex]Failed to preSend", "Body: " + postData + ", Message" + e.getMessage());
            return null;
        }
    }

    @Override
    public void postSend(String body) {
        // The future is dropped, so this never blocks and failures are not reported to the caller.
        BotReplayHttpClientUtil.postAsyncWithJson(
                ApiUrl.url("/api/replay/local/postSend"),
                body,
                null
        );
    }

    /**
     * Only operationName is URL-encoded as UTF-8, so an operationName of "a b" is sent as
     * opName=a+b, while appId is appended as it is.
     */
    @Override
    public String getOperation(String appId, String operationName) {
        try {
            String uri = ApiUrl.url("/api/config/applicationOperation/useResult/operationName")
                    + "?appId=" + appId + "&opName=" + URLEncoder.encode(operationName, "UTF-8");
            // Waits up to 10 seconds. A null response makes getBody throw, and the catch turns
            // that into null.
            HttpClientResponse response = BotReplayHttpClientUtil.getAsync(uri).get(10, TimeUnit.SECONDS);
            // The body is returned as raw text and is not deserialized, unlike the replies of the
            // two POST methods.
            return response.getBody();
        } catch (Exception e) {
            LogManager.warn("[EvreBex]Failed to getOperation", "appId: " + appId + ", operationName" + operationName + ", Message" + e.getMessage());
            return null;
        }

    }

    /**
     * Envelope of the createPlan reply, holding result, desc and a nested data object.
     */
    static class CommonResponse {
        /**
         * Filled from the reply but never read by createPlan, which uses only data.
         */
        private Integer result;
        private String desc;
        private QueryBotReplayCaseIdResponse data;

        public Integer getResult() {
            return result;
        }
        public String getDesc() {
            return desc;
        }
        public QueryBotReplayCaseIdResponse getData() {
            return data;
        }
        /**
         * The no-argument constructor leaves every field null until it is set from the parsed
         * reply.
         */
        CommonResponse() {
        }
        public CommonResponse(Integer result, String desc,
                              QueryBotReplayCaseIdResponse data) {
            this.result = result;
            this.desc = desc;
            this.data = data;
        }
    }

    /**
     * Same envelope as CommonResponse, except that data is a plain string.
     */
    static class PreSendResponse {
        /**
         * As in CommonResponse, result and desc are parsed but only data is read, by preSend.
         */
        private Integer result;
        private String desc;
        private String data;

        public Integer getResult() {
            return result;
        }
        public String getDesc() {
            return desc;
        }
        public String getData() {
            return data;
        }


        PreSendResponse() {
        }

        public PreSendResponse(Integer result, String desc,
                               String data){
            this.result = result;
            this.desc = desc;
            this.data=data;

        }
    }

    /**
     * Payload of the createPlan reply. Its three fields map one to one, in declaration order, onto
     * the ThreeElementPair that createPlan returns.
     */
    static class QueryBotReplayCaseIdResponse {

        private String planId;

        private String exclusionDependencies;

        private String multiServiceConfigId;

        public String getPlanId() {
            return planId;
        }

        public String getExclusionDependencies() {
            return exclusionDependencies;
        }

        public String getMultiServiceConfigId() {
            return multiServiceConfigId;
        }

        QueryBotReplayCaseIdResponse() {
        }

        /**
         * Sets the three fields directly, which lets the payload be built with values already
         * known instead of parsed from a reply.
         */
        public QueryBotReplayCaseIdResponse(String planId, String exclusionDependencies,
                                            String multiServiceConfigId){
            this.planId=planId;
            this.exclusionDependencies=exclusionDependencies;
            this.multiServiceConfigId=multiServiceConfigId;
        }
    }
}

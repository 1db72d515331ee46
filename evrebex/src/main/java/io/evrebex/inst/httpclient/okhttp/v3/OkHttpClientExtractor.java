/*
 * Extracts OkHttp 3 client calls through the common HttpClientExtractor and adds two OkHttp steps:
 * it passes the pre-generated span id to OkHttpInterceptor through an attachment on the current
 * context, and it treats any Map as a mock to skip.
 */
package io.evrebex.inst.httpclient.okhttp.v3;

import io.evrebex.inst.httpclient.common.HttpClientAdapter;
import io.evrebex.inst.httpclient.common.HttpClientExtractor;
import io.evrebex.inst.runtime.context.ContextManager;
import io.evrebex.inst.runtime.context.SpContext;

import java.util.Map;

import javax.annotation.Nonnull;

public class OkHttpClientExtractor<TRequest, TResponse> extends HttpClientExtractor<TRequest, TResponse> {
    public OkHttpClientExtractor(@Nonnull HttpClientAdapter<TRequest, TResponse> adapter) {
        super(adapter);
        // The request cannot take headers here: OkHttpInterceptor sends them with this span id.
        if (preGeneratedSpanId != null) {
            ContextManager.currentContext().setAttachment("__sp_outgoing_span_id__", preGeneratedSpanId);
        }
    }

    @Override
    protected boolean shouldSkipMock(Object object) {
        if (object instanceof Map) {
            SpContext context = ContextManager.currentContext();
            Map<?, ?> map = (Map<?, ?>) object;
            // A value found here is stored under TargetExcludes, the key OkHttpInterceptor puts
            // into the trace state of a replayed request; any Map returns true, with or without
            // this entry.
            Object excludes = map.getOrDefault("X-SP-Exclusion-Operations", null);
            if (excludes != null) {
                context.setAttachment("TargetExcludes", excludes.toString());
            }
            return true;
        }
        return false;
    }
}

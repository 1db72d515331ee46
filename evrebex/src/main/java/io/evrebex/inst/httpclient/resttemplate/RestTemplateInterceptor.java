/*
 * Spring client interceptor that stamps each outgoing request with the exclusion-operations
 * header, the same name OkHttpClientExtractor looks up in a Map, then passes the request on
 * unchanged otherwise.
 */
package io.evrebex.inst.httpclient.resttemplate;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {
    private final String excludes;

    public RestTemplateInterceptor(String excludes) {
        this.excludes = excludes;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // With null exclusions nothing is added; set replaces any value already present instead of
        // adding a second one.
        if (excludes != null) {
            request.getHeaders().set("X-SP-Exclusion-Operations", excludes);
        }
        return execution.execute(request, body);
    }
}

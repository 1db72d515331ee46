/*
 * Intercepts each outgoing request and, when built with a non-null exclusion string, writes it
 * into a request header before passing the request and body on to the next execution step.
 */
package io.evrebex.inst.httpclient.resttemplate.v6;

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
        if (excludes != null) {
            // Uses set, so any earlier value of this header is replaced.
            request.getHeaders().set("X-SP-Exclusion-Operations", excludes);
        }

        return execution.execute(request, body);
    }
}

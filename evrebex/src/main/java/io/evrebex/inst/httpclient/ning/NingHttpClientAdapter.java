package io.evrebex.inst.httpclient.ning;

import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.FluentCaseInsensitiveStringsMap;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.Request;
import com.ning.http.client.Response;
import com.ning.http.client.providers.jdk.JDKResponse;
import com.ning.http.client.providers.jdk.ResponseBodyPart;

import io.evrebex.inst.httpclient.common.HttpClientAdapter;
import io.evrebex.inst.httpclient.common.HttpResponseWrapper;
import io.evrebex.inst.runtime.log.LogManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Adapts a ning request and the value its future gives; only a Response value is recorded.
 */
public class NingHttpClientAdapter implements HttpClientAdapter<Request, Object> {
    private final Request request;
    private final AsyncHttpClientConfig config;

    public NingHttpClientAdapter(Request request, AsyncHttpClientConfig config) {
        this.request = request;
        this.config = config;
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public byte[] getRequestBytes() {
        if (request.getByteData() != null) {
            return request.getByteData();
        }
        return request.getStringData() != null ? request.getStringData().getBytes(StandardCharsets.UTF_8) : ZERO_BYTE;
    }

    @Override
    public String getRequestContentType() {
        return getRequestHeader("Content-Type");
    }

    @Override
    public String getRequestHeader(String name) {
        return request.getHeaders().getFirstValue(name);
    }

    @Override
    public void setRequestHeader(String name, String value) {
        request.getHeaders().replaceWith(name, value);
    }

    @Override
    public URI getUri() {
        try {
            return URI.create(request.getUrl());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public HttpResponseWrapper wrap(Object value) {
        if (!(value instanceof Response)) {
            return null;
        }
        Response response = (Response) value;
        byte[] content = ZERO_BYTE;
        try {
            content = response.getResponseBodyAsBytes();
        } catch (Exception e) {
            LogManager.warn("ning.wrap", e);
        }
        List<HttpResponseWrapper.StringTuple> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
            for (String headerValue : header.getValue()) {
                headers.add(new HttpResponseWrapper.StringTuple(header.getKey(), headerValue));
            }
        }
        HttpResponseWrapper wrapper = new HttpResponseWrapper(
                "HTTP/1.1 " + response.getStatusCode() + " " + response.getStatusText(), content, null, headers);
        wrapper.setStatusCode(response.getStatusCode());
        wrapper.setReason(response.getStatusText());
        return wrapper;
    }

    @Override
    public Object unwrap(HttpResponseWrapper wrapped) {
        final FluentCaseInsensitiveStringsMap headers = new FluentCaseInsensitiveStringsMap();
        for (HttpResponseWrapper.StringTuple header : wrapped.getHeaders()) {
            headers.add(header.name(), header.value());
        }
        HttpResponseHeaders responseHeaders = new HttpResponseHeaders() {
            @Override
            public FluentCaseInsensitiveStringsMap getHeaders() {
                return headers;
            }
        };
        List<HttpResponseBodyPart> parts = Collections.singletonList(new ResponseBodyPart(wrapped.getContent(), true));
        return new JDKResponse(new NingResponseStatus(request.getUri(), config, wrapped.getStatusCode(),
                wrapped.getReason()), responseHeaders, parts);
    }
}

package io.evrebex.inst.httpclient.okhttp.v3;

import io.evrebex.inst.httpclient.common.HttpClientAdapter;
import io.evrebex.inst.httpclient.common.HttpResponseWrapper;
import io.evrebex.inst.runtime.log.LogManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Adapts an OkHttp call's request and response. A Request cannot be changed, so the trace headers
 * are added by OkHttpInterceptor on the way out, not here.
 */
public class OkHttpClientAdapter implements HttpClientAdapter<Request, Response> {
    private final Request request;

    public OkHttpClientAdapter(Request request) {
        this.request = request;
    }

    @Override
    public String getMethod() {
        return request.method();
    }

    @Override
    public byte[] getRequestBytes() {
        RequestBody body = request.body();
        if (body == null) {
            return ZERO_BYTE;
        }
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readByteArray();
        } catch (Exception e) {
            LogManager.warn("okhttp.getRequestBytes", e);
            return ZERO_BYTE;
        }
    }

    @Override
    public String getRequestContentType() {
        RequestBody body = request.body();
        MediaType type = body != null ? body.contentType() : null;
        return type != null ? type.toString() : request.header("Content-Type");
    }

    @Override
    public String getRequestHeader(String name) {
        return request.header(name);
    }

    @Override
    public void setRequestHeader(String name, String value) {
    }

    @Override
    public URI getUri() {
        return request.url().uri();
    }

    /**
     * Reads the body through peekBody, so the caller can still read it.
     */
    @Override
    public HttpResponseWrapper wrap(Response response) {
        if (response == null) {
            return null;
        }
        byte[] content = ZERO_BYTE;
        try {
            content = response.peekBody(Long.MAX_VALUE).bytes();
        } catch (Exception e) {
            LogManager.warn("okhttp.wrap", e);
        }
        List<HttpResponseWrapper.StringTuple> headers = new ArrayList<>();
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            headers.add(new HttpResponseWrapper.StringTuple(responseHeaders.name(i), responseHeaders.value(i)));
        }
        HttpResponseWrapper wrapper = new HttpResponseWrapper(
                response.protocol() + " " + response.code() + " " + response.message(), content, null, headers);
        wrapper.setStatusCode(response.code());
        wrapper.setReason(response.message());
        return wrapper;
    }

    @Override
    public Response unwrap(HttpResponseWrapper wrapped) {
        Headers.Builder headers = new Headers.Builder();
        for (HttpResponseWrapper.StringTuple header : wrapped.getHeaders()) {
            headers.add(header.name(), header.value());
        }
        String contentType = headers.get("Content-Type");
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(wrapped.getStatusCode())
                .message(wrapped.getReason() != null ? wrapped.getReason() : "")
                .headers(headers.build())
                .body(ResponseBody.create(contentType != null ? MediaType.parse(contentType) : null, wrapped.getContent()))
                .build();
    }
}

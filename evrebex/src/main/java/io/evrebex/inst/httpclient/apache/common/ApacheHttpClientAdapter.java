package io.evrebex.inst.httpclient.apache.common;

import io.evrebex.inst.httpclient.common.HttpClientAdapter;
import io.evrebex.inst.httpclient.common.HttpResponseWrapper;
import io.evrebex.inst.runtime.log.LogManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Adapts an HttpClient 4 request (with the host it goes to) and its response. Bodies that can be
 * read once are buffered, so recording leaves them readable for the client and the caller.
 */
public class ApacheHttpClientAdapter implements HttpClientAdapter<HttpRequest, CloseableHttpResponse> {
    private final HttpHost target;
    private final HttpRequest request;

    public ApacheHttpClientAdapter(HttpHost target, HttpRequest request) {
        this.target = target;
        this.request = request;
    }

    @Override
    public String getMethod() {
        return request.getRequestLine().getMethod();
    }

    @Override
    public byte[] getRequestBytes() {
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            return ZERO_BYTE;
        }
        HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) request;
        HttpEntity entity = enclosing.getEntity();
        if (entity == null) {
            return ZERO_BYTE;
        }
        try {
            if (!entity.isRepeatable()) {
                entity = new BufferedHttpEntity(entity);
                enclosing.setEntity(entity);
            }
            return EntityUtils.toByteArray(entity);
        } catch (Exception e) {
            LogManager.warn("apacheHttpClient.getRequestBytes", e);
            return ZERO_BYTE;
        }
    }

    @Override
    public String getRequestContentType() {
        // HttpClient adds the header from the entity only after this call, so the entity's type
        // stands in while the header is absent.
        String header = getRequestHeader("Content-Type");
        if (header != null || !(request instanceof HttpEntityEnclosingRequest)) {
            return header;
        }
        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        Header type = entity != null ? entity.getContentType() : null;
        return type != null ? type.getValue() : null;
    }

    @Override
    public String getRequestHeader(String name) {
        Header header = request.getFirstHeader(name);
        return header != null ? header.getValue() : null;
    }

    @Override
    public void setRequestHeader(String name, String value) {
        request.setHeader(name, value);
    }

    /**
     * A relative request URI is resolved against the target host.
     */
    @Override
    public URI getUri() {
        try {
            URI uri = request instanceof HttpUriRequest ? ((HttpUriRequest) request).getURI()
                    : new URI(request.getRequestLine().getUri());
            if (!uri.isAbsolute() && target != null) {
                uri = URI.create(target.toURI()).resolve(uri);
            }
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the body and puts a byte array entity of the same content type in its place.
     */
    @Override
    public HttpResponseWrapper wrap(CloseableHttpResponse response) {
        if (response == null || response.getStatusLine() == null) {
            return null;
        }
        byte[] content = ZERO_BYTE;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                content = EntityUtils.toByteArray(entity);
                response.setEntity(new ByteArrayEntity(content, ContentType.get(entity)));
            } catch (Exception e) {
                LogManager.warn("apacheHttpClient.wrap", e);
            }
        }
        List<HttpResponseWrapper.StringTuple> headers = new ArrayList<>();
        for (Header header : response.getAllHeaders()) {
            headers.add(new HttpResponseWrapper.StringTuple(header.getName(), header.getValue()));
        }
        HttpResponseWrapper wrapper = new HttpResponseWrapper(response.getStatusLine().toString(), content, null, headers);
        wrapper.setStatusCode(response.getStatusLine().getStatusCode());
        wrapper.setReason(response.getStatusLine().getReasonPhrase());
        return wrapper;
    }

    @Override
    public CloseableHttpResponse unwrap(HttpResponseWrapper wrapped) {
        CloseableHttpResponseProxy response = new CloseableHttpResponseProxy(
                new BasicStatusLine(HttpVersion.HTTP_1_1, wrapped.getStatusCode(), wrapped.getReason()));
        for (HttpResponseWrapper.StringTuple header : wrapped.getHeaders()) {
            response.addHeader(header.name(), header.value());
        }
        Header contentType = response.getFirstHeader("Content-Type");
        response.setEntity(new ByteArrayEntity(wrapped.getContent(),
                contentType != null ? ContentType.parse(contentType.getValue()) : null));
        return response;
    }
}

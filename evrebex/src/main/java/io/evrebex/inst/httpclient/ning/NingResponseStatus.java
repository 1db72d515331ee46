package io.evrebex.inst.httpclient.ning;

import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.HttpResponseHeaders;
import com.ning.http.client.HttpResponseStatus;
import com.ning.http.client.Response;
import com.ning.http.client.providers.jdk.JDKResponse;
import com.ning.http.client.uri.Uri;

import java.util.List;

/**
 * A recorded status (HTTP/1.1), from which a handler builds its Response in replay.
 */
public class NingResponseStatus extends HttpResponseStatus {
    private final int statusCode;
    private final String statusText;

    public NingResponseStatus(Uri uri, AsyncHttpClientConfig config, int statusCode, String statusText) {
        super(uri, config);
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    @Override
    public Response prepareResponse(HttpResponseHeaders headers, List<HttpResponseBodyPart> bodyParts) {
        return new JDKResponse(this, headers, bodyParts);
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusText() {
        return statusText;
    }

    @Override
    public String getProtocolName() {
        return "HTTP";
    }

    @Override
    public int getProtocolMajorVersion() {
        return 1;
    }

    @Override
    public int getProtocolMinorVersion() {
        return 1;
    }

    @Override
    public String getProtocolText() {
        return "HTTP/1.1";
    }
}

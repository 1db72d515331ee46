package io.evrebex.inst.httpclient.common;

import java.util.List;

/**
 * A client response apart from its library: status line, body and headers.
 */
public class HttpResponseWrapper {
    private final String statusLine;
    private final byte[] content;
    private final StringTuple locale;
    private final List<StringTuple> headers;
    private int statusCode;
    private String reason;

    public HttpResponseWrapper(String statusLine, byte[] content, StringTuple locale, List<StringTuple> headers) {
        this.statusLine = statusLine;
        this.content = content;
        this.locale = locale;
        this.headers = headers;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public byte[] getContent() {
        return content;
    }

    public StringTuple getLocale() {
        return locale;
    }

    public List<StringTuple> getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * A name and its value: a header, or a language and country.
     */
    public static class StringTuple {
        private final String name;
        private final String value;

        public StringTuple(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }
    }
}

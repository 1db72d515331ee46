package io.evrebex.inst.httpservlet.wrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once, on the first read by the application or at the entry's exit, and
 * serves it from memory afterwards, so the entry mocker can carry it.
 */
public class CachedBodyRequestWrapperV3 extends HttpServletRequestWrapper {
    private byte[] body;
    private ServletInputStream inputStream;
    private BufferedReader reader;

    public CachedBodyRequestWrapperV3(HttpServletRequest request) {
        super(request);
    }

    public byte[] getCachedBody() {
        if (body == null) {
            HttpServletRequest request = (HttpServletRequest) getRequest();
            ServletInputStream in = null;
            boolean finished = false;
            try {
                in = request.getInputStream();
                finished = CachedBodyWrapDiagnostics.safeFinished(in);
                body = readAll(in);
            } catch (Throwable e) {
                // The application read the body through the container (e.g. form parameters), or
                // the stream failed: the body is recorded as empty.
                body = new byte[0];
            }
            CachedBodyWrapDiagnostics.logAfterRead("ServletV3", request.getMethod(), request.getRequestURI(),
                    request.getContentLengthLong(), in != null ? in.getClass().getName() : "", finished, body.length);
        }
        return body;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new CachedServletInputStream(getCachedBody());
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            String encoding = getCharacterEncoding();
            Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
            reader = new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
        return reader;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class CachedServletInputStream extends ServletInputStream {
        private final ByteArrayInputStream in;

        CachedServletInputStream(byte[] body) {
            this.in = new ByteArrayInputStream(body);
        }

        @Override
        public int read() {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return in.read(b, off, len);
        }

        @Override
        public boolean isFinished() {
            return in.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            throw new UnsupportedOperationException("the body is already read");
        }
    }
}

package io.evrebex.inst.apusic.wrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Keeps a copy of every byte the application reads from the request body, so the entry mocker
 * holds the body as the application saw it.
 */
public class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();
    private ServletInputStream inputStream;
    private BufferedReader reader;

    public CachedBodyRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public byte[] getCachedBody() {
        return cache.toByteArray();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            ServletInputStream delegate = super.getInputStream();
            inputStream = new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return delegate.isFinished();
                }

                @Override
                public boolean isReady() {
                    return delegate.isReady();
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    delegate.setReadListener(readListener);
                }

                @Override
                public int read() throws IOException {
                    int b = delegate.read();
                    if (b >= 0) {
                        cache.write(b);
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = delegate.read(b, off, len);
                    if (n > 0) {
                        cache.write(b, off, n);
                    }
                    return n;
                }
            };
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
}

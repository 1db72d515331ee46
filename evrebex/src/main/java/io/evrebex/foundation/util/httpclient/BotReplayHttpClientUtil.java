package io.evrebex.foundation.util.httpclient;

import io.evrebex.foundation.model.HttpClientResponse;
import io.evrebex.inst.runtime.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's own HTTP calls to the SP server. Every call runs on the daemon threads of this class
 * ("sp-http-client-N"), never on the caller's thread: those threads carry no request context, so
 * the agent's HTTP client instrumentation neither records nor replays these calls.
 *
 * <p>The future completes with {@code null} for an answer whose status is not 2xx, and
 * exceptionally when the call itself fails.
 */
public final class BotReplayHttpClientUtil {

    private static final String LOG_TITLE = "[EvreBex]httpClient";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int THREADS = 4;

    private static final ExecutorService EXECUTOR = createExecutor();

    private BotReplayHttpClientUtil() {
    }

    private static ExecutorService createExecutor() {
        AtomicInteger counter = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(r, "sp-http-client-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * POSTs {@code json} as {@code application/json}; {@code headers} may be null.
     */
    public static CompletableFuture<HttpClientResponse> postAsyncWithJson(String url, String json,
                                                                          Map<String, String> headers) {
        return CompletableFuture.supplyAsync(() -> execute("POST", url, json, headers), EXECUTOR);
    }

    public static CompletableFuture<HttpClientResponse> getAsync(String url) {
        return CompletableFuture.supplyAsync(() -> execute("GET", url, null, null), EXECUTOR);
    }

    private static HttpClientResponse execute(String method, String url, String body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                LogManager.warn(LOG_TITLE, method + " " + url + " answered " + status + ": "
                        + readFully(connection.getErrorStream()));
                return null;
            }
            return new HttpClientResponse(readFully(connection.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(method + " " + url + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

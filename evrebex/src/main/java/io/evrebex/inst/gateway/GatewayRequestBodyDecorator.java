/*
 * Wraps a gateway request so that its body stream is copied, up to a byte cap, as it is read,
 * without changing the chunks passed on. When the stream completes or fails, the copy goes to the
 * listener as UTF-8 text, and the raw bytes are stored on the exchange for the extractor. Nothing
 * is captured unless something subscribes to getBody.
 */
package io.evrebex.inst.gateway;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

/**
 * Captures request body for Gateway (WebFlux) routes.
 */
public class GatewayRequestBodyDecorator extends ServerHttpRequestDecorator {

    private static final int DEFAULT_MAX_CAPTURE_BYTES = 1024 * 1024; // 1MB safety cap

    private final ServerWebExchange exchange;
    private final int maxCaptureBytes;
    private final ByteArrayOutputStream capture;
    private BodyDecoratedListener listener;
    private volatile byte[] cachedBytes;

    public GatewayRequestBodyDecorator(ServerWebExchange exchange, ServerHttpRequest delegate, BodyDecoratedListener listener) {
        this(exchange, delegate, listener, DEFAULT_MAX_CAPTURE_BYTES);
    }

    public GatewayRequestBodyDecorator(ServerWebExchange exchange, ServerHttpRequest delegate, BodyDecoratedListener listener, int maxCaptureBytes) {
        super(delegate);
        this.exchange = exchange;
        // A negative cap becomes 0, which turns capture off. The initial buffer holds at most 4096
        // bytes and grows as needed.
        this.maxCaptureBytes = Math.max(0, maxCaptureBytes);
        this.capture = new ByteArrayOutputStream(Math.min(4096, this.maxCaptureBytes));
        this.listener = listener;
    }

    @Override
    public Flux<DataBuffer> getBody() {
        Flux<DataBuffer> body = super.getBody();
        // Completion and error both store what was captured so far, so a failed upload still
        // leaves its partial body.
        return body
                .doOnNext(this::captureSafely)
                .doOnComplete(this::storeToExchange)
                .doOnError(e -> storeToExchange());
    }

    private void captureSafely(DataBuffer dataBuffer) {
        try {
            if (dataBuffer == null || maxCaptureBytes <= 0) {
                return;
            }
            // Example with the 1 MiB cap of 1,048,576 bytes: after 1,048,000 bytes, a 1,000-byte
            // chunk leaves a budget of 576. Only 576 bytes are copied, and every later chunk is
            // skipped.
            int remainingBudget = maxCaptureBytes - capture.size();
            if (remainingBudget <= 0) {
                return;
            }
            ByteBuffer bb = dataBuffer.asByteBuffer().asReadOnlyBuffer();
            int len = Math.min(bb.remaining(), remainingBudget);
            byte[] bytes = new byte[len];
            bb.get(bytes, 0, len);
            capture.write(bytes, 0, len);
        } catch (Throwable ignored) {
            // avoid breaking the business flow on capture errors
        }
    }

    private void storeToExchange() {
        try {
            byte[] bytes = capture.toByteArray();
            if (bytes.length == 0) {
                return; // nothing captured
            }
            // Pass the UTF-8 text to the listener; store the raw bytes.
            String bodyString = new String(bytes, StandardCharsets.UTF_8);
            // The listener runs before the attribute is set, so an exception from it leaves the
            // request body key unset.
            listener.onDecorated(bodyString);
            exchange.getAttributes().put(GatewayExtractor.REQUEST_RAW_BODY_KEY, bytes);
        } catch (Throwable ignored) {
        }
    }
}

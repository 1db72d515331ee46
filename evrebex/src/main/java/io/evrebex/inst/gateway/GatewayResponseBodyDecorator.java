/*
 * Wraps a gateway response so the bytes written to the client are copied, up to a 10 MiB default
 * cap, while the original buffers are still written through. The copy builds up in one buffer for
 * the whole response and is published to the exchange each time storeToExchange runs: on
 * setComplete, and when a write stream completes or fails. Each store overwrites the raw-bytes
 * attribute with everything captured so far. For text-like content types it also stores the
 * decoded text, which the extractor prefers over Base64.
 */
package io.evrebex.inst.gateway;

import io.evrebex.inst.runtime.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Captures response body for Gateway (WebFlux) routes.
 * Stores raw body and (when text-like) decoded text into exchange attributes.
 */
public class GatewayResponseBodyDecorator extends ServerHttpResponseDecorator {

    private static final int DEFAULT_MAX_CAPTURE_BYTES = 10 * 1024 * 1024; // 10MB safety cap

    private final ServerWebExchange exchange;
    private final int maxCaptureBytes;
    private final ByteArrayOutputStream capture;

    public GatewayResponseBodyDecorator(ServerWebExchange exchange, ServerHttpResponse delegate) {
        this(exchange, delegate, DEFAULT_MAX_CAPTURE_BYTES);
    }

    public GatewayResponseBodyDecorator(ServerWebExchange exchange, ServerHttpResponse delegate, int maxCaptureBytes) {
        super(delegate);
        this.exchange = exchange;
        // A negative cap is clamped to 0, which turns captureSafely into a no-op.
        this.maxCaptureBytes = Math.max(0, maxCaptureBytes);
        this.capture = new ByteArrayOutputStream(Math.min(4096, this.maxCaptureBytes));
    }

    @Override
    public Mono<Void> setComplete() {
        // Some responses may be completed without any body (e.g., void/empty). Store what we have (likely empty).
        storeToExchange();
        return super.setComplete();
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        LogManager.info("[SP-GW] decorator.writeWith", "called body=" + (body != null));
        if (body == null) {
            return super.writeWith(null);
        }

        // The store is chained to the body flux, so it happens when the delegate's subscription to
        // that flux completes or errors, not when writeWith returns.
        Flux<? extends DataBuffer> flux = Flux.from(body)
                .doOnNext(this::captureSafely)
                .doOnComplete(this::storeToExchange)
                .doOnError(e -> storeToExchange());
        return super.writeWith(flux);
    }

    @Override
    public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
        LogManager.info("[SP-GW] decorator.writeAndFlushWith", "called body=" + (body != null));
        if (body == null) {
            return super.writeAndFlushWith(null);
        }
        // Each inner publisher is tapped for capture, but the store is attached to the outer write
        // Mono. It therefore runs once, after all inner publishers are written or the write fails.
        Flux<? extends Publisher<? extends DataBuffer>> flux = Flux.from(body)
                .map(p -> Flux.from(p).doOnNext(this::captureSafely));
        return super.writeAndFlushWith(flux)
                .doOnSuccess(v -> storeToExchange())
                .doOnError(e -> storeToExchange());
    }

    private void captureSafely(DataBuffer dataBuffer) {
        try {
            if (dataBuffer == null || maxCaptureBytes <= 0) {
                return;
            }
            int remainingBudget = maxCaptureBytes - capture.size();
            if (remainingBudget <= 0) {
                return;
            }
            // Reading goes through a read-only view with its own position, so the DataBuffer's
            // read position does not move and the delegate still writes the full chunk.
            ByteBuffer bb = dataBuffer.asByteBuffer().asReadOnlyBuffer();
            int len = Math.min(bb.remaining(), remainingBudget);
            byte[] bytes = new byte[len];
            bb.get(bytes, 0, len);
            capture.write(bytes, 0, len);
        } catch (Throwable ignored) {
        }
    }

    private void storeToExchange() {
        try {
            byte[] bytes = capture.toByteArray();
            LogManager.info("[SP-GW] decorator.storeToExchange", "capturedBytes=" + bytes.length);
            // raw bytes
            exchange.getAttributes().put(GatewayExtractor.RESPONSE_RAW_BODY_KEY, bytes);

            // decoded text for readability (if text-like)
            if (isProbablyText(getHeaders())) {
                Charset cs = resolveCharset(getHeaders());
                exchange.getAttributes().put(GatewayExtractor.RESPONSE_RAW_BODY_TEXT_KEY, new String(bytes, cs));
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isProbablyText(HttpHeaders headers) {
        try {
            MediaType mt = headers.getContentType();
            if (mt == null) {
                return true; // unknown, decode as text anyway
            }
            String type = mt.getType();
            String sub = mt.getSubtype();
            if ("text".equalsIgnoreCase(type)) {
                return true;
            }
            String full = (type + "/" + sub).toLowerCase();
            return full.contains("json") || full.contains("xml") || full.contains("html") || full.contains("x-www-form-urlencoded");
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Uses the content type's charset parameter, as in text/plain;charset=ISO-8859-1, and UTF-8
     * when there is none.
     */
    private static Charset resolveCharset(HttpHeaders headers) {
        try {
            MediaType mt = headers.getContentType();
            if (mt != null && mt.getCharset() != null) {
                return mt.getCharset();
            }
        } catch (Throwable ignored) {
        }
        return StandardCharsets.UTF_8;
    }
}

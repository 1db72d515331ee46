package com.xindun.server.api;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the xindun crypto server API (com.xindun.server.api.SmService), which cannot be had
 * here. sm4CBCEncrypt is an encryption-like transform: the data XOR the key and a fresh IV, in hex,
 * after the IV. The IV comes from a counter, so each call gives another cipher text, as a real CBC
 * encryption with a random IV does.
 */
public class SmService {

    private static final AtomicLong IV_COUNTER = new AtomicLong();

    public String sm4CBCEncrypt(String key, String data) {
        byte[] iv = String.format("%016x", IV_COUNTER.incrementAndGet()).getBytes(StandardCharsets.US_ASCII);
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        return new String(iv, StandardCharsets.US_ASCII) + hex(xor(plain, key.getBytes(StandardCharsets.UTF_8), iv));
    }

    public String sm4CBCDecrypt(String key, String cipher) {
        byte[] iv = cipher.substring(0, 16).getBytes(StandardCharsets.US_ASCII);
        String body = cipher.substring(16);
        byte[] bytes = new byte[body.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(body.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(xor(bytes, key.getBytes(StandardCharsets.UTF_8), iv), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, byte[] key, byte[] iv) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ iv[i % iv.length] ^ (key.length == 0 ? 0 : key[i % key.length]));
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}

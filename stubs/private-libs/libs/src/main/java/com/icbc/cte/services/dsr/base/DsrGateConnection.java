package com.icbc.cte.services.dsr.base;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the DSR gateway connection, which cannot be had here. sendAndReceive answers each
 * message with an echo of its content under a growing serial number, as a gateway answers each
 * transaction with its own serial.
 */
public class DsrGateConnection {

    private static final AtomicLong SERIAL = new AtomicLong();

    public DsrMessage sendAndReceive(DsrMessage request) {
        DsrMessage response = new DsrMessage();
        String echo = "serial=" + SERIAL.incrementAndGet() + ";"
                + new String(request.getContent(), StandardCharsets.UTF_8);
        response.setContent(echo.getBytes(StandardCharsets.UTF_8));
        return response;
    }
}

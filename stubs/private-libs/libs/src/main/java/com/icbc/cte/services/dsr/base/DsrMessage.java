package com.icbc.cte.services.dsr.base;

/**
 * Stand-in for the DSR message (com.icbc.cte.services.dsr.base.DsrMessage), which cannot be had
 * here: a byte content.
 */
public class DsrMessage {

    private byte[] content;

    public DsrMessage() {
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}

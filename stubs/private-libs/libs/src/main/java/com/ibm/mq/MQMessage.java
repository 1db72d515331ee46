package com.ibm.mq;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the IBM MQ message (com.ibm.mq.MQMessage): a byte buffer with a cursor; reads and
 * writes start at the cursor, as in the real client.
 */
public class MQMessage {

    private byte[] data = new byte[0];
    private int length;
    private int offset;

    public int getMessageLength() {
        return length;
    }

    public int getDataLength() {
        return length - offset;
    }

    public int getDataOffset() {
        return offset;
    }

    public void seek(int position) {
        if (position < 0 || position > length) {
            throw new IndexOutOfBoundsException("position " + position + " outside the message");
        }
        offset = position;
    }

    public void readFully(byte[] target) throws EOFException {
        if (target.length > length - offset) {
            throw new EOFException("message has " + (length - offset) + " bytes left");
        }
        System.arraycopy(data, offset, target, 0, target.length);
        offset += target.length;
    }

    public String readStringOfByteLength(int byteLength) throws EOFException {
        byte[] bytes = new byte[byteLength];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void write(byte[] bytes) {
        if (offset + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, offset + bytes.length));
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        offset += bytes.length;
        length = Math.max(length, offset);
    }

    public void writeString(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void clearMessage() {
        data = new byte[0];
        length = 0;
        offset = 0;
    }

    byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }
}

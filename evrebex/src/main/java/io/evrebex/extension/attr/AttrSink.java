/*
 * Receives string key-value attributes written by extractors.
 */
package io.evrebex.extension.attr;

public interface AttrSink {
    void put(String key, String value);
}

/*
 * Defines a named unit that reads an EntryContext and writes attributes into an AttrSink.
 */
package io.evrebex.extension.attr;

public interface AttrExtractor {
    String name();

    void extract(EntryContext ctx, AttrSink out);
}

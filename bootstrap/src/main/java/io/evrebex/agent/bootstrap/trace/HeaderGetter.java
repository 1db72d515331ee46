package io.evrebex.agent.bootstrap.trace;

/**
 * Functional interface for extracting HTTP headers regardless of the underlying
 * carrier type (servlet request, HTTP client request, etc.).
 */
@FunctionalInterface
public interface HeaderGetter {

  /**
   * Returns the value of the named header, or {@code null} if absent.
   *
   * @param name header name
   * @return header value or null
   */
  String get(String name);
}

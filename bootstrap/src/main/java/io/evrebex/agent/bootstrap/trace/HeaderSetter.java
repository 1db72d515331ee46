package io.evrebex.agent.bootstrap.trace;

/**
 * Functional interface for injecting HTTP headers regardless of the underlying
 * carrier type (HTTP client request, servlet response, etc.).
 */
@FunctionalInterface
public interface HeaderSetter {

  /**
   * Sets the named header to the given value on the underlying carrier.
   *
   * @param name  header name
   * @param value header value
   */
  void set(String name, String value);
}

package io.evrebex.example.sofa;

/**
 * The provider that FrontService's implementation calls through a SOFA consumer.
 */
public interface BackService {
    String hello(String name);
}

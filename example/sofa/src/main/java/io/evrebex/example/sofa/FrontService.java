package io.evrebex.example.sofa;

/**
 * The provider the requests enter; its implementation calls {@link BackService}.
 */
public interface FrontService {
    String greet(String name);
}

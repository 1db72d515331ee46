/*
 * Holds a private debug flag and application id, with no methods to read them.
 */
package io.evrebex.agent.bootstrap;

public class ConfigBasic {

    private boolean enableDebug;

    private String appId;

}

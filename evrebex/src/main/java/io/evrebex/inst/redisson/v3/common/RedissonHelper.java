package io.evrebex.inst.redisson.v3.common;

import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.misc.RedisURI;

/**
 * Reads from Redisson's connection manager what the recorded calls are labelled with.
 */
public class RedissonHelper {

    private RedissonHelper() {
    }

    /**
     * The servers the client talks to, as host:port of each master, joined by ','.
     */
    public static String getRedisUri(ConnectionManager connectionManager) {
        StringBuilder uri = new StringBuilder();
        for (MasterSlaveEntry entry : connectionManager.getEntrySet()) {
            RedisURI address = entry.getClient().getConfig().getAddress();
            if (uri.length() > 0) {
                uri.append(',');
            }
            uri.append(address.getHost()).append(':').append(address.getPort());
        }
        return uri.toString();
    }
}

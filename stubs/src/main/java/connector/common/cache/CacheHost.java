// Stand-in for the connectors' shared library: one host of a distributed cache (host name, RMI port, remote object port).
package connector.common.cache;

import java.util.Map;

public class CacheHost {

    private final String hostname;
    private final int rmiPort;
    private final Integer remoteObjectPort;

    /**
     * From one entry of the application's "cacheHosts" list: "hostname" (required), "rmiPort"
     * (required) and "remoteObjectPort" (optional), numbers given as numbers or text.
     */
    public CacheHost(Map<?, ?> hostData) {
        this(required(hostData, "hostname"), Integer.parseInt(required(hostData, "rmiPort")),
                hostData.get("remoteObjectPort") == null || hostData.get("remoteObjectPort").toString().trim().isEmpty()
                        ? null : Integer.valueOf(hostData.get("remoteObjectPort").toString().trim()));
    }

    public CacheHost(String hostname, int rmiPort) {
        this(hostname, rmiPort, null);
    }

    /** @param remoteObjectPort null when the host has none */
    public CacheHost(String hostname, int rmiPort, Integer remoteObjectPort) {
        this.hostname = hostname;
        this.rmiPort = rmiPort;
        this.remoteObjectPort = remoteObjectPort;
    }

    private static String required(Map<?, ?> hostData, String name) {
        Object value = hostData.get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("Cache host entry " + hostData + " has no " + name);
        }
        return value.toString().trim();
    }

    public String getHostname() {
        return hostname;
    }

    public int getRmiPort() {
        return rmiPort;
    }

    /** The remote object port, or null when none is set. */
    public Integer getRemoteObjectPort() {
        return remoteObjectPort;
    }

    @Override
    public String toString() {
        return hostname + ":" + rmiPort + (remoteObjectPort == null ? "" : "/" + remoteObjectPort);
    }
}

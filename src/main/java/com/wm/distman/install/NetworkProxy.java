/*
 * Parses HOST:PORT into the proxy that FixRepoDesc uses for repository connections and into an
 * http URL form.
 */
package com.wm.distman.install;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The http proxy given with -proxy HOST:PORT.
 */
public class NetworkProxy {

    private final String host;
    private final int port;

    public NetworkProxy(final String hostAndPort) {
        // The last colon splits the value, so "proxy.local:3128" gives host "proxy.local" and port
        // 3128. A port that is not a number makes parseInt throw NumberFormatException.
        final int colon = hostAndPort.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("A proxy is given as HOST:PORT, not " + hostAndPort);
        }
        this.host = hostAndPort.substring(0, colon);
        this.port = Integer.parseInt(hostAndPort.substring(colon + 1));
    }

    /**
     * ":3128" leaves an empty host, which makes the proxy inactive, so FixRepoDesc.open connects
     * directly.
     */
    public boolean isActive() {
        return !this.host.isEmpty();
    }

    public String constructProxyEnvironmentVariable() {
        return "http://" + this.host + ":" + this.port;
    }

    public Proxy toProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.host, this.port));
    }
}

/*
 * Starts stubs/repository/start.sh as a child process on a free loopback port and waits until that
 * port accepts connections. It exposes the server's URL and the names of two fixes for tests to
 * select, and close destroys the process.
 */
package com.wm.distman.install;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the fix repository stand-in (stubs/repository/start.sh) on a free loopback port.
 */
public class RepositoryStandIn implements AutoCloseable {

    public static final String FIX_1 = "IS_Core_Fix1_10.7.0.1";
    public static final String FIX_2 = "UM_Server_Fix2_10.7.0.2";

    private final Process process;
    private final int port;

    public RepositoryStandIn() throws IOException, InterruptedException {
        this.port = freePort();
        this.process = new ProcessBuilder("sh", "stubs/repository/start.sh", String.valueOf(this.port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries up to 100 connections 100 ms apart, about ten seconds in all, and returns at the
        // first one that succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", this.port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100L);
            }
        }
        throw new IllegalStateException("The fix repository stand-in did not start.");
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is released when the socket closes, so
        // another process may take it before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.port;
    }

    @Override
    public void close() {
        this.process.destroy();
    }
}

package com.soldanor.adapters.proxy.transport;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Creates listening sockets and reports when sockets created so far should be replaced.
 */
public interface SimpleServerSocketFactory {
    public ServerSocket createServerSocket(int port) throws IOException;
    public void addInvalidationListener(Runnable r);
    /**
     * Releases what watches for the invalidation, once no more sockets are needed.
     */
    public void close();
}

package com.talbetia.enterprise.utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI sockets of server and executor, which call each other on this machine: objects listen on the loopback address
 * only.
 */
public final class LoopbackSocketFactory extends RMISocketFactory {

    /** {@inheritDoc} */
    @Override
    public ServerSocket createServerSocket(final int port) throws IOException {
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return new Socket(host, port);
    }
}

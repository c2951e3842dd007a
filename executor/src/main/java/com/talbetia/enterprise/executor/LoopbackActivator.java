package com.talbetia.enterprise.executor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Part of the executor's Equinox install, started before the application: the RMI registry and objects of the
 * executor listen on the loopback address only, as the server that starts the executor calls it on this machine.
 */
public class LoopbackActivator implements BundleActivator {

    /** {@inheritDoc} */
    @Override
    public void start(final BundleContext context) throws Exception {
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            @Override
            public ServerSocket createServerSocket(final int port) throws IOException {
                return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            }

            @Override
            public Socket createSocket(final String host, final int port) throws IOException {
                return new Socket(host, port);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void stop(final BundleContext context) {
        // the factory stays for the life of the process
    }
}

package com.talbetia.enterprise.executor;

import com.talbetia.enterprise.utility.LoopbackSocketFactory;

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
        RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
    }

    /** {@inheritDoc} */
    @Override
    public void stop(final BundleContext context) {
        // the factory stays for the life of the process
    }
}

/*
 * Reports this slave's version over RMI and checks whether a given server version is at least
 * 4.2.0. The version is read once, in a static initialiser, from the bundle's Bundle-Version
 * header with its last dot-separated part removed. It is then copied into an instance field, so
 * serialized instances carry it.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.IVersionChecker;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.Platform;
import org.knime.core.util.Version;
import org.osgi.framework.Bundle;

/**
 * Default implementation of {@link IVersionChecker}.
 *
 */
public class VersionChecker implements IVersionChecker, Serializable {

    private static final long serialVersionUID = -6929925847995331752L;

    private final String m_version = VERSION;

    private static final Version MINIMUM_REQUIRED_SERVER_VERSION = new Version(4, 2, 0);
    private static final String VERSION;;
    static {
        Bundle bundle = Platform.getBundle("com.talbetia.enterprise.slave");
        String version = bundle.getHeaders().get("Bundle-Version");
        // Example: 1.2.3.qualifier becomes 1.2.3; a header with no dot would make substring throw.
        VERSION = version.substring(0, version.lastIndexOf("."));
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion() throws RemoteException {
        return m_version;
    }

    /** {@inheritDoc} */
    @Override
    public boolean supportsVersion(final String version) throws RemoteException {
        Version serverVersion = new Version(version);
        return serverVersion.isSameOrNewer(MINIMUM_REQUIRED_SERVER_VERSION);
    }

    /** {@inheritDoc} */
    @Override
    public void ping() throws RemoteException {;}
}

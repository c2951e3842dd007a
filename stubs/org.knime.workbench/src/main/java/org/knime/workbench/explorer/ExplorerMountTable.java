/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.explorer.ExplorerMountTable): only the members this project calls. The platform's plug-ins
 * register their content provider factories; the stand-in finds those listed for java.util.ServiceLoader
 * (META-INF/services/org.knime.workbench.explorer.view.AbstractContentProviderFactory).
 */
package org.knime.workbench.explorer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * The table of mount points: a mount id names a content provider, made by a factory from its saved state.
 */
public final class ExplorerMountTable {

    private static final Map<String, MountPoint> MOUNTS = new LinkedHashMap<>();

    private ExplorerMountTable() {
    }

    /** @return the factories of the content providers that can be mounted */
    public static List<AbstractContentProviderFactory> getAddableContentProviders() {
        final List<AbstractContentProviderFactory> factories = new ArrayList<>();
        ServiceLoader.load(AbstractContentProviderFactory.class, ExplorerMountTable.class.getClassLoader())
            .forEach(factories::add);
        return factories;
    }

    /**
     * Mounts a content provider. A factory that is not installed here (in an OSGi install, java.util.ServiceLoader
     * sees no other bundle's factories) mounts its id and state alone, without a provider.
     *
     * @param mountID the mount id
     * @param providerFactoryID the id of the provider's factory
     * @param storage the provider's saved state
     * @return the provider, or <code>null</code> if its factory is not installed here
     * @throws IOException if the mount id is in use, or the factory cannot make a provider of the state
     */
    public static synchronized AbstractContentProvider mount(final String mountID, final String providerFactoryID,
        final String storage) throws IOException {
        if (MOUNTS.containsKey(mountID)) {
            throw new IOException("Mount id '" + mountID + "' is already in use");
        }
        AbstractContentProvider provider = null;
        for (AbstractContentProviderFactory factory : getAddableContentProviders()) {
            if (factory.getID().equals(providerFactoryID)) {
                provider = factory.createContentProvider(mountID, storage);
            }
        }
        MOUNTS.put(mountID, new MountPoint(provider));
        return provider;
    }

    /**
     * Unmounts a mount id; nothing happens if nothing is mounted there.
     *
     * @param mountID the mount id
     */
    public static synchronized void unmount(final String mountID) {
        MOUNTS.remove(mountID);
    }

    /**
     * @param mountID a mount id
     * @return its mount point, or <code>null</code> if nothing is mounted there
     */
    public static synchronized MountPoint getMountPoint(final String mountID) {
        return MOUNTS.get(mountID);
    }
}

/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.explorer.ExplorerMountTable): only the members this project calls.
 */
package org.knime.workbench.explorer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table of mount points: a mount id names a content provider (its factory id and its saved state).
 */
public final class ExplorerMountTable {

    private static final Map<String, String[]> MOUNTS = new LinkedHashMap<>();

    private ExplorerMountTable() {
    }

    /**
     * Mounts a content provider.
     *
     * @param mountID the mount id
     * @param providerFactoryID the id of the provider's factory
     * @param storage the provider's saved state
     * @throws IOException if the mount id is in use
     */
    public static synchronized void mount(final String mountID, final String providerFactoryID,
        final String storage) throws IOException {
        if (MOUNTS.containsKey(mountID)) {
            throw new IOException("Mount id '" + mountID + "' is already in use");
        }
        MOUNTS.put(mountID, new String[]{providerFactoryID, storage});
    }
}

/*
 * Stand-in for the explorer's team space content provider factory
 * (com.talbetia.explorer.teamspace.TeamSpaceContentProviderFactory): only the members this project calls.
 */
package com.talbetia.explorer.teamspace;

import java.io.File;
import java.io.IOException;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * Creates content providers for team spaces: a folder holding workflows.
 */
public class TeamSpaceContentProviderFactory {

    /** The factory id. */
    public static final String ID = "com.talbetia.explorer.teamspace";

    /** @return the factory id */
    public String getID() {
        return ID;
    }

    /**
     * @param mountID the mount id
     * @param dir the team space folder
     * @return a provider for the folder
     * @throws IOException if the folder does not exist
     */
    public AbstractContentProvider createContentProvider(final String mountID, final File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("Team space folder '" + dir + "' does not exist");
        }
        return new AbstractContentProvider(mountID) {
            @Override
            public String saveState() {
                return dir.getAbsolutePath();
            }
        };
    }
}

/*
 * Stand-in for the explorer's factory of server content providers
 * (com.talbetia.explorer.server.serverspace.ExplorerServerSpaceContentProviderFactory): only the members this project
 * calls.
 */
package com.talbetia.explorer.server.serverspace;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Makes the content providers of mounted servers.
 */
public class ExplorerServerSpaceContentProviderFactory extends AbstractContentProviderFactory {

    /** The factory id. */
    public static final String ID = "com.talbetia.explorer.server.serverspace";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String state) {
        return new ExplorerServerContentProvider(mountID, state);
    }
}

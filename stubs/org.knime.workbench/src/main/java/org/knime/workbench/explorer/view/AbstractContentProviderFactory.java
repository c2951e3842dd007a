/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.explorer.view.AbstractContentProviderFactory): only the members this project calls.
 */
package org.knime.workbench.explorer.view;

import java.io.IOException;

/**
 * Makes the content providers of one kind that can be mounted.
 */
public abstract class AbstractContentProviderFactory {

    /** @return the id of the factory */
    public abstract String getID();

    /**
     * @param mountID the mount id
     * @param state the provider's saved state
     * @return the provider
     * @throws IOException if the state names no content
     */
    public abstract AbstractContentProvider createContentProvider(String mountID, String state) throws IOException;
}

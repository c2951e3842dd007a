package com.talbetia.enterprise.client.repositoryview.preferences;

import com.talbetia.enterprise.client.repositoryview.views.IFullClient;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The full client of this workbench (declared at the view's extension point <code>fullclientview</code>): the view
 * changes the server's repository, and its default server is the host and port of the preferences.
 */
public class PreferencesFullClient implements IFullClient {

    /** {@inheritDoc} */
    @Override
    public boolean isFullClientPresent() {
        return true;
    }

    /**
     * @return "host:port" of the preferences, only "host" while no port is set
     */
    @Override
    public String getDefaultServer() {
        final IPreferenceStore store = ServerViewPreferenceInitializer.getServerPreferenceStore();
        final int port = store.getInt(ServerViewPreferenceInitializer.SERVER_PORTNUMBER);
        return store.getString(ServerViewPreferenceInitializer.SERVER_HOSTNAME) + (port > 0 ? ":" + port : "");
    }
}

package com.talbetia.enterprise.client.repositoryview.preferences;

import com.talbetia.enterprise.client.repositoryview.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Preference initializer of the server view.
 * 
 * 
 */
public class ServerViewPreferenceInitializer extends
        AbstractPreferenceInitializer {

    /** Preference key for the server host name. */
    static final String SERVER_HOSTNAME =
            "com.talbetia.enterprise.client.repositoryview.hostname";

    /** Preference key for the server port number. */
    static final String SERVER_PORTNUMBER =
            "com.talbetia.enterprise.client.repositoryview.port";

    /** Preference key for the default user permissions. */
    static final String USER_DEFAULTPERMISSIONS =
            "com.talbetia.enterprise.client.repositoryview.userpermissions";

    /** Preference key for the default permissions of others. */
    static final String OTHER_DEFAULTPERMISSIONS =
            "com.talbetia.enterprise.client.repositoryview.otherpermissions";

    /**
     * Sets no defaults.
     */
    @Override
    public void initializeDefaultPreferences() {
    }

    /**
     * Returns the preference store of the plug-in.
     * 
     * @return the preference store of the plug-in.
     * 
     */
    public static IPreferenceStore getServerPreferenceStore() {
        // Since initializeDefaultPreferences sets nothing, an unset key reads as the store's
        // built-in default: an empty string or 0.
        return Activator.getDefault().getPreferenceStore();
    }

}

package com.talbetia.enterprise.server.util;

import com.talbetia.licenses.LicenseFeatures;
import com.talbetia.licenses.LicenseStore;

/**
 * Checks the server's licences. It answers from the licence store, which holds only verified licences.
 */
public class ServerLicenseHandler {

    private final LicenseStore m_store = new LicenseStore();

    /**
     * @return the server's licence store
     */
    public LicenseStore getLicenseStore() {
        return m_store;
    }

    /**
     * @param feature a feature
     * @return <code>null</code> if a valid licence grants the feature, else why it is not available
     */
    public String checkLicense(final LicenseFeatures feature) {
        if (m_store.getLicense(feature) == null) {
            return "No valid license for feature '" + feature + "' found.";
        }
        return null;
    }
}

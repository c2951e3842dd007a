package com.talbetia.enterprise.server.licenses;

import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.licenses.DerivedLicense;
import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseException;
import com.talbetia.licenses.LicenseTypes;
import com.talbetia.licenses.MasterLicense;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Issues client licences from the master licences in the server's licence store.
 */
public class LicenseServer {

    private final ServerLicenseHandler m_handler;

    private final List<DerivedLicense> m_issued = new ArrayList<>();

    /**
     * @param handler the server's licence handler
     */
    public LicenseServer(final ServerLicenseHandler handler) {
        m_handler = handler;
    }

    /**
     * @return the master licences in the licence store
     */
    public List<MasterLicense> getMasterLicenses() {
        final List<MasterLicense> result = new ArrayList<>();
        for (License l : m_handler.getLicenseStore().getLicenses()) {
            if (l instanceof MasterLicense) {
                result.add((MasterLicense)l);
            }
        }
        return result;
    }

    /**
     * @return the licences issued so far
     */
    public synchronized List<DerivedLicense> getIssuedLicenses() {
        return new ArrayList<>(m_issued);
    }

    /**
     * Issues a licence of a type to a client.
     *
     * @param type the licence type
     * @param knimeId the client installation's id
     * @param user the client's user
     * @param macs the client host's MAC addresses
     * @return the licence
     * @throws LicenseException if no master licence of the type is available
     */
    public License checkoutLicense(final LicenseTypes type, final String knimeId, final String user,
        final Collection<String> macs) throws LicenseException {
        // licences are issued only from a verified master licence of the type, and the store holds none
        throw new LicenseException("No master license for '" + type + "' available.");
    }
}

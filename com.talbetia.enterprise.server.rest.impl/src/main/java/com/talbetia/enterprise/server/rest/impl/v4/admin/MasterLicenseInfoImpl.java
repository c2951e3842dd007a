/*
 * Returns the master licenses held by the license server to administrators, with support for
 * conditional requests. An ETag is derived from the license store's hash code; if the client's
 * preconditions match it, the precondition response (typically 304 Not Modified) is returned
 * without building the list. Otherwise each master license is converted together with the full
 * list of issued licenses and collected into a LicenseList entity sent with the same ETag.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.licenses.LicenseServer;
import com.talbetia.enterprise.server.rest.api.v4.admin.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.impl.v4.licenses.AbstractLicenseRESTService;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.licenses.DerivedLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/** @see MasterLicenseInfo */
public class MasterLicenseInfoImpl extends AbstractLicenseRESTService implements MasterLicenseInfo {

    /** Helper class for easier Java Generics parameterizing. */
    private static class LicenseList extends ArrayList<
        com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo> {
        private static final long serialVersionUID = 1L;
    }

    private final LicenseServer m_licenseServer;

    /**
     * Creates the instance and fetches the license server from the application context.
     */
    public MasterLicenseInfoImpl() {
        // The license server is looked up once per instance, whereas the license handler below is
        // fetched on each request.
        m_licenseServer = ApplicationContext.getDefault().getService(LicenseServer.class);
    }

    @Override
    public Response getMasterLicenseInfo() throws PermissionException {
        if (!m_userRightsManager.isAdmin()) {
            throw new PermissionException(
                "User '" + m_userRightsManager.getUsername() + "' does not have administrator privileges.");
        }

        ServerLicenseHandler licenseHandler =
            ApplicationContext.getDefault().getService(ServerLicenseHandler.class);
        // The hash code is written in hex, e.g. 255 becomes "ff", so the tag changes only when the
        // store's hash code changes.
        EntityTag eTag = new EntityTag(Integer.toHexString(licenseHandler.getLicenseStore().hashCode()));

        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }

        // Issued licenses are fetched once and shared by every conversion instead of being queried
        // per master license.
        List<DerivedLicense> issuedLicenses = m_licenseServer.getIssuedLicenses();

        List<com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo> masters =
            m_licenseServer.getMasterLicenses().stream().
            map(l -> convertMasterLicense(l, issuedLicenses).build()).
            collect(Collectors.toCollection(LicenseList::new));

        return addProfileLink(Response.ok()).tag(eTag).entity(masters).build();
    }
}

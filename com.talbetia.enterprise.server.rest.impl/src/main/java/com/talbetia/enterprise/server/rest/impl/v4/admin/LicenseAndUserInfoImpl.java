/*
 * Returns the installed server license to administrators as a Mason object with a self link and
 * the server namespace. An ETag made from the license store's hash code lets an unchanged store be
 * answered by the precondition check alone. The admin check runs first and the precondition check
 * second, so a matching conditional request skips the license lookup and its missing-license
 * error.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.LicenseAndUserInfo;
import com.talbetia.enterprise.server.rest.api.v4.admin.ent.LicenseInfo;
import com.talbetia.enterprise.server.rest.impl.v4.licenses.AbstractLicenseRESTService;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseFeatures;

import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Implementation of the REST end-point for the server license info.
 *
 */
public class LicenseAndUserInfoImpl extends AbstractLicenseRESTService implements LicenseAndUserInfo {

    @Override
    public Response getLicenseInfo() throws PermissionException {
        if (!m_userRightsManager.isAdmin()) {
            throw new PermissionException("User '" + m_userRightsManager.getUsername()
                    + "' does not have administrator privileges.");
        }

        final ServerLicenseHandler licenseHandler = ApplicationContext.getDefault().getService(ServerLicenseHandler.class);
        // The tag is the hash in hex. For example, a store hash of 255 gives the tag "ff".
        final EntityTag eTag = new EntityTag(Integer.toHexString(licenseHandler.getLicenseStore().hashCode()));
        Logger.getLogger(getClass().getName()).finest("Current ETag: " + eTag.getValue());

        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        if (responseBuilder != null) {
            // Send 304 if resource didn't change
            return responseBuilder.build();
        }

        // Only the license for the Server feature is looked up. A null result means none is
        // installed, and this is reported as NoSuchElementException.
        License license = licenseHandler.getLicenseStore().getLicense(LicenseFeatures.Server);
        if (license == null) {
            throw new NoSuchElementException("No server license found.");
        }
        LicenseInfo.LicenseInfoBuilder builder = convertLicense(license);
        builder.addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build());
        builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
        // The same tag is sent back so the client can present it in its next conditional request.
        return addProfileLink(Response.ok())
            .tag(eTag)
            .entity(builder.build())
            .build();
    }

}

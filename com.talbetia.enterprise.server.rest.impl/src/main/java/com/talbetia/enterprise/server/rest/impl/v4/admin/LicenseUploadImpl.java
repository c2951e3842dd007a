/*
 * Accepts a multipart upload of license files from an administrator, stores each part in the
 * license store, and returns descriptions of the licenses that were stored. Parts are parsed with
 * Commons FileUpload from the raw servlet request, and each part's name and stream go to
 * storeLicenseFile, whose returned licenses are collected in upload order. Master licenses are
 * described together with the licenses the license server has issued, and all other licenses
 * through the plain converter. Parsing and cryptographic errors are rethrown as
 * IllegalArgumentException.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.licenses.LicenseServer;
import com.talbetia.enterprise.server.rest.api.v4.admin.LicenseUpload;
import com.talbetia.enterprise.server.rest.api.v4.admin.ent.AbstractLicenseInfo;
import com.talbetia.enterprise.server.rest.api.v4.admin.ent.LicenseInfo;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.impl.v4.licenses.AbstractLicenseRESTService;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.licenses.DerivedLicense;
import com.talbetia.licenses.License;
import com.talbetia.licenses.MasterLicense;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.xml.sax.SAXException;

/**
 * Implementation for the license upload REST end-point.
 *
 */
public class LicenseUploadImpl extends AbstractLicenseRESTService implements LicenseUpload {

    /**
     * Both services are looked up once per instance, when its fields are initialized.
     */
    private final ServerLicenseHandler m_licenseHandler = ApplicationContext.getDefault().getService(ServerLicenseHandler.class);
    private final LicenseServer m_licenseServer = ApplicationContext.getDefault().getService(LicenseServer.class);

    @Override
    public Response uploadLicense() throws PermissionException, IOException, IllegalArgumentException {
        if (!m_userRightsManager.isAdmin()) {
            throw new PermissionException("User '" + m_userRightsManager.getUsername() + "' does not have administrator privileges.");
        }

        // The factory uses default settings, so Commons FileUpload decides on its own whether to
        // hold each part in memory or on disk.
        final ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());

        List<License> licenses = new ArrayList<>();
        try {
            // Every part of the request is handed to the store, whatever its field name.
            for (final FileItem item : upload.parseRequest(m_servletRequest)) {
                // One file can yield several licenses, hence addAll. Each part is stored before
                // the next is read, so a failure on a later part leaves earlier parts already
                // stored.
                licenses.addAll(m_licenseHandler.getLicenseStore().storeLicenseFile(item.getName(), item.getInputStream()));
            }
        } catch (ParserConfigurationException | SAXException
                | FileUploadException | NoSuchAlgorithmException | InvalidKeySpecException | XPathExpressionException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException ex) {
            // IOException is not caught here; it propagates as declared, while the other listed
            // checked exceptions surface as bad input.
            throw new IllegalArgumentException("Error occured persisting the supplied license file: " + ex.getMessage(),
                    ex);
        }

        // Fetched once and shared by every master-license conversion in the loop below.
        List<DerivedLicense> issuedLicenses = m_licenseServer.getIssuedLicenses();
        List<AbstractLicenseInfo> externalLicenses = new ArrayList<>();
        for (License license : licenses) {
            if (license instanceof MasterLicense) {
                MasterLicenseInfo masterLicenseInfo = convertMasterLicense(license, issuedLicenses).build();
                externalLicenses.add(masterLicenseInfo);
            } else {
                LicenseInfo licenseInfo = convertLicense(license).build();
                externalLicenses.add(licenseInfo);
            }
        }

        // The list follows the order in which the licenses were returned and is empty when the
        // request carried no parts.
        return addProfileLink(Response.ok()).entity(externalLicenses).build();
    }

}

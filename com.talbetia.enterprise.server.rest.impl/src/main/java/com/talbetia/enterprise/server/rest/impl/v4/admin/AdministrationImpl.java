/*
 * Serves two administration REST resources: a Mason entry document whose controls depend on the
 * caller's admin rights and on server configuration, and a listing of library names and versions
 * read from class-path manifests. Both rely on inherited state: m_uriInfo resolves link targets
 * against the request's base URI, m_userRightsManager decides admin access, and m_serverConfig
 * reports whether a message broker is set up. Each response builder is passed through
 * addProfileLink before it is built.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.admin.UserManager;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.mason.SimpleMasonObject;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.Administration;
import com.talbetia.enterprise.server.rest.api.v4.admin.LicenseAndUserInfo;
import com.talbetia.enterprise.server.rest.api.v4.admin.LicenseUpload;
import com.talbetia.enterprise.server.rest.api.v4.admin.LogFiles;
import com.talbetia.enterprise.server.rest.api.v4.admin.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.AllRoles;
import com.talbetia.enterprise.server.rest.api.v4.admin.status.ServerStatus;
import com.talbetia.enterprise.server.rest.api.v4.admin.tokens.CoreTokens;
import com.talbetia.enterprise.server.rest.api.v4.admin.user.CurrentUser;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.AllUsers;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Implementation of the REST administration.
 *
 */
public class AdministrationImpl extends AbstractRESTService implements Administration {

    /*
     * The cache control header
     */
    private static final String CACHE_CONTROL = "private, max-age=86400";

    /**
     * Administration entry document. Non-admins get only the self and logged-in user controls. The
     * content depends on the caller's rights, so it is cached privately for 86400 s.
     */
    @Override
    public Response getBillboardAsMason() throws PermissionException {

        // The self control points at the full request URI, so it echoes whatever path and query
        // the caller used.
        MasonObject.MasonObjectBuilder<?, ?> mob = SimpleMasonObject
                .builder()
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build());

        // A non-admin is not rejected here, unlike in getLibraryVersions; the caller still gets a
        // 200 response with a smaller set of controls.
        if (m_userRightsManager.isAdmin()) {
            // Each target URI is the base URI plus the path of the named resource class, so moving
            // a resource's path moves its link too. Only the license upload control declares a
            // method, POST.
            mob.addControl(Control.builder(KnimeRelations.LICENSE_INFO,
                    m_uriInfo.getBaseUriBuilder().path(LicenseAndUserInfo.class).build()).title("License information")
                    .build())
            .addControl(
                Control.builder(KnimeRelations.STATUS, m_uriInfo.getBaseUriBuilder().path(ServerStatus.class).build(""))
                        .title("Server status").build())
            .addControl(Control.builder(KnimeRelations.MASTER_LICENSE_INFO,
                    m_uriInfo.getBaseUriBuilder().path(MasterLicenseInfo.class).build())
                    .title("Master license information").build())
            .addControl(Control.builder(KnimeRelations.LOGS,
                        m_uriInfo.getBaseUriBuilder().path(LogFiles.class).build()).title("Log files").build())
            .addControl(Control.builder(KnimeRelations.LICENSE_UPLOAD,
                    m_uriInfo.getBaseUriBuilder().path(LicenseUpload.class).build()).title("License upload")
                    .method(HttpMethod.POST).build());

                // The core tokens control is offered only when a message broker URI is configured.
                if (m_serverConfig.getMessageBrokerUri().isPresent()) {
                    mob.addControl(Control
                            .builder(KnimeRelations.CORE_TOKEN_INFO,
                                     m_uriInfo.getBaseUriBuilder().path(CoreTokens.class).build())
                            .title("Core tokens information").build());
            }

            // The lookup result is discarded; it only probes for a registered UserManager. Without
            // one, the users and roles controls are omitted rather than leading to endpoints that
            // would hit DummyUserManager.
            try {
                // NoSuchServiceException from this lookup jumps straight to the catch. Because
                // both controls below are added after the lookup, they are offered together or not
                // at all, and the lookup has to stay first.
                ApplicationContext.getDefault().getService(UserManager.class);

                mob.addControl(Control
                        .builder(KnimeRelations.USERS,
                                 m_uriInfo.getBaseUriBuilder().path(AllUsers.class).build(""))
                        .title("User information").build())
                        .addControl(Control
                                .builder(KnimeRelations.ROLES,
                                         m_uriInfo.getBaseUriBuilder().path(AllRoles.class).build(""))
                                .title("All user roles").build());
            } catch (ApplicationContext.NoSuchServiceException nssEx) {
                //fine - no UserManager has been provided.
            }
        }

        // Added for every caller, admin or not.
        mob.addControl(Control.builder(KnimeRelations.USER, m_uriInfo.getBaseUriBuilder().path(CurrentUser.class).build())
                .output("application/json").method(HttpMethod.GET).title("Logged-in user").build());

        // The cache header is private, so shared caches do not store the response, but a client
        // may reuse it for a day. A change in the caller's rights or in the broker setting may
        // therefore not show up until the cached copy expires.
        final MasonObject md = mob.build();
        return addProfileLink(Response.ok(md).header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL))
                .build();
    }

    /**
     * Lists the libraries on the server's class path, by name (bundle or implementation title), with the version
     * their manifest states. Admin only.
     */
    @Override
    public Response getLibraryVersions() throws PermissionException, IOException {
        // Non-admins get a PermissionException instead of a reduced result, so nothing about the
        // class path reaches them.
        if (!m_userRightsManager.isAdmin()) {
            throw new PermissionException(
                "User '" + m_userRightsManager.getUsername() + "' does not have administrator privileges.");
        }
        // The TreeMap returns entries sorted by name. If two manifests give the same name, put
        // keeps the one read last, so the class loader's resource order decides which version is
        // shown.
        final Map<String, String> versions = new TreeMap<>();
        // Every manifest visible to this class's loader is returned, one per jar or directory on
        // the path, including those reached through parent loaders.
        final Enumeration<URL> manifests = getClass().getClassLoader().getResources(JarFile.MANIFEST_NAME);
        while (manifests.hasMoreElements()) {
            // The stream is closed after each manifest. An IOException from opening or parsing any
            // one manifest propagates and aborts the whole listing.
            try (InputStream in = manifests.nextElement().openStream()) {
                final Attributes attrs = new Manifest(in).getMainAttributes();
                // Name and version fall back independently. For example, a manifest with
                // Bundle-SymbolicName but only Implementation-Version yields the bundle name
                // paired with the implementation version.
                final String name = Optional.ofNullable(attrs.getValue("Bundle-SymbolicName"))
                    .orElse(attrs.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
                final String version = Optional.ofNullable(attrs.getValue("Bundle-Version"))
                    .orElse(attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                if ((name != null) && !name.isBlank() && (version != null)) {
                    // Directives after a semicolon are dropped, so "a.b.c; singleton:=true" is
                    // stored under "a.b.c". Manifests with a blank name or no version are skipped.
                    versions.put(name.split(";")[0].trim(), version);
                }
            }
        }
        // Unlike the entry document, this response sets no Cache-Control header.
        return addProfileLink(Response.ok(versions)).build();
    }

}

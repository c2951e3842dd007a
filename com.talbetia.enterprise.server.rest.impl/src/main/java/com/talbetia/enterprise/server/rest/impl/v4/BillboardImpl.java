/*
 * Builds the server's entry-point document: a Mason object whose controls link to the main REST
 * resources, each URI resolved against the base URI of the current request. The method collects
 * links to the repository, jobs, node recommendations, administration, recycle bin, scheduled
 * jobs, client profiles, session, JWT access token and item properties. It adds a license-server
 * link only when the license server service holds master licenses. The result goes out with a
 * public one-day cache header and through addProfileLink.
 */
package com.talbetia.enterprise.server.rest.impl.v4;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.licenses.LicenseServer;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.mason.SimpleMasonObject;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.Billboard;
import com.talbetia.enterprise.server.rest.api.v4.NodeRecommendations;
import com.talbetia.enterprise.server.rest.api.v4.admin.Administration;
import com.talbetia.enterprise.server.rest.api.v4.auth.Jwt;
import com.talbetia.enterprise.server.rest.api.v4.auth.Session;
import com.talbetia.enterprise.server.rest.api.v4.jobs.AllJobs;
import com.talbetia.enterprise.server.rest.api.v4.profiles.Profiles;
import com.talbetia.enterprise.server.rest.api.v4.properties.Properties;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.schedule.AllScheduledJobs;
import com.talbetia.enterprise.server.rest.api.v4.trash.AllTrash;

import java.net.URI;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Implementation of the REST billboard.
 *
 */
public class BillboardImpl extends AbstractRESTService implements Billboard {

    /*
     * The cache control header
     */
    private static final String CACHE_CONTROL = "public, max-age=86400";

    /**
     * Every link is rebuilt from m_uriInfo on each call, so the URIs follow whatever base URI the
     * request arrived on.
     */
    @Override
    public Response getBillboardAsMason() {
        final MasonObject.MasonObjectBuilder<MasonObject.MasonObjectBuilder<? extends Object, ? extends Object>, MasonObject> builder = SimpleMasonObject.builder();
        //build the session uri
        final URI sessionUri = m_uriInfo.getBaseUriBuilder().path(Session.class).build();
        // Kept as a URI and turned into a string later, so the "{?validUntil}" template suffix can
        // be appended to it as plain text.
        final URI accessTokenUri = m_uriInfo.getBaseUriBuilder().path(Jwt.class).build();

        // The "{?deep}", "{?user}" and "{?validUntil}" suffixes are added to the built string
        // rather than passed through the URI builder, so clients receive them as literal URI
        // templates to expand. The session URI serves two controls: logout sends DELETE to it, and
        // acquiring a session uses the control's default method.
        builder
        .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
        .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
        .addControl(Control.builder(KnimeRelations.REPOSITORY,
                m_uriInfo.getBaseUriBuilder().path(Repository.class).build("").toString() + "{?deep}")
                .output("application/json").title("Workflow Repository").build())
        .addControl(Control.builder(KnimeRelations.JOBS,
                m_uriInfo.getBaseUriBuilder().path(AllJobs.class).build("").toString() + "{?user}")
                .output("application/json").title("Workflow Jobs").build())
        .addControl(Control.builder(KnimeRelations.NODE_RECOMMENDATIONS,
                m_uriInfo.getBaseUriBuilder().path(NodeRecommendations.class).build("")).output("application/json")
                .title("Node Recommendations").build())
        .addControl(Control.builder(KnimeRelations.ADMIN,
                m_uriInfo.getBaseUriBuilder().path(Administration.class).build()).title("Administration").build())
        .addControl(Control.builder(KnimeRelations.TRASH, m_uriInfo.getBaseUriBuilder().path(AllTrash.class).build())
                .output("application/json").title("Recycle Bin").build())
        .addControl(
                Control.builder(KnimeRelations.SCHEDULED_JOBS, m_uriInfo.getBaseUriBuilder().path(AllScheduledJobs.class).build()).title("Scheduled Jobs").build())
        .addControl(Control.builder(KnimeRelations.PROFILES,m_uriInfo.getBaseUriBuilder().path(Profiles.class).build()).title("Client Profiles").build())
        .addControl(Control.builder(KnimeRelations.LOGOUT, sessionUri).method(HttpMethod.DELETE).title("Invalidate session").build())
        .addControl(Control.builder(KnimeRelations.SESSION, sessionUri).title("Acquire a session cookie").build())
        .addControl(Control.builder(KnimeRelations.ACCESS_TOKEN, accessTokenUri.toString()+"{?validUntil}").title("Acquire a JWT token").build())
        .addControl(Control.builder(KnimeRelations.PROPERTY_INFO,
            m_uriInfo.getBaseUriBuilder().path(Properties.class).build()).output("application/json").title("Repository Item Properties").build());

        final LicenseServer licenseServer = ApplicationContext.getDefault().getService(LicenseServer.class);
        // The link is advertised only if at least one master license is present; with none,
        // clients see no license-server control at all.
        if (!licenseServer.getMasterLicenses().isEmpty()) {
            // The REST resource class is named in full because the imported LicenseServer refers
            // to the license service, not to this endpoint.
            builder.addControl(Control.builder(KnimeRelations.LICENSE_SERVER,
                m_uriInfo.getBaseUriBuilder().path(com.talbetia.enterprise.server.rest.api.v4.licenses.LicenseServer.class)
                    .build())
                    .title("License Server").build());
        }
        final MasonObject md = builder.build();
        // The max-age of 86400 seconds is 24 × 60 × 60, so clients and proxies may reuse this
        // document for one day.
        return addProfileLink(Response.ok(md).header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL)).build();

    }


}

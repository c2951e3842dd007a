/*
 * Answers the root resource with the server's version, default mount id and default job-load
 * timeout, plus the server namespace and two links: one to the request's own URI and one to the v4
 * entry point. The v4 link is the base URI plus the path declared on the v4 Billboard class, so it
 * follows that class's path.
 */
package com.talbetia.enterprise.server.rest.impl;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.Billboard;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.util.Util;

import java.time.Duration;

import javax.ws.rs.core.Response;

/**
 * Implementation of the root entry point: the server information.
 */
public class BillboardImpl extends AbstractRESTService implements Billboard {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getBillboardAsMason() {
        // The configured timeout is read as milliseconds, so 60000 becomes a one-minute Duration.
        final ServerInformation info = ServerInformation.builder(Util.KNIME_SERVER_VERSION)
            .mountId(m_serverConfig.getDefaultMountId())
            .jobLoadTimeout(Duration.ofMillis(m_serverConfig.getDefaultJobLoadTimeout()))
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
            .addControl(Control.builder(KnimeRelations.V4,
                m_uriInfo.getBaseUriBuilder().path(com.talbetia.enterprise.server.rest.api.v4.Billboard.class).build())
                .title("REST API v4").build())
            .build();
        return Response.ok(info).build();
    }
}

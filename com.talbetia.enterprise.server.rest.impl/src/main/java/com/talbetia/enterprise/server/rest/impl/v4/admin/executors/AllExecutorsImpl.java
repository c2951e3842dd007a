/*
 * Lists the running executors as zero or one entry, because runningExecutor yields at most one
 * process. If the manager does not answer within waitTime, the list is empty rather than an error.
 * The OPTIONS answer names GET, HEAD and OPTIONS in three separate Allow headers.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.executors;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.executors.AllExecutors;
import com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent.ExecutorInfoList;
import com.talbetia.enterprise.utility.PermissionException;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/** @see AllExecutors */
public class AllExecutorsImpl extends AbstractExecutorService implements AllExecutors {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getExecutorInformation(final long waitTime) throws PermissionException {
        checkUserRights();
        final ExecutorInfoList.ExecutorListBuilder list = ExecutorInfoList.builder();
        // The wait time goes straight to runningExecutor as milliseconds; an empty result simply
        // adds no entry.
        runningExecutor(waitTime).ifPresent(p -> list.addExecutorInfo(info(p)));
        return createResponse(list.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()).build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getFeatures() {
        return Response.ok().header(HttpHeaders.ALLOW, HttpMethod.GET).header(HttpHeaders.ALLOW, HttpMethod.HEAD)
            .header(HttpHeaders.ALLOW, HttpMethod.OPTIONS).build();
    }
}

/*
 * Returns every value of RepositoryItemProperty as a property list, with the server namespace and
 * a self link, in a 200 response that also carries the profile link.
 */
package com.talbetia.enterprise.server.rest.impl.v4.properties;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.properties.Properties;
import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.RepositoryItemProperty;

import java.util.Arrays;

import javax.ws.rs.core.Response;

/**
 * Implementation of {@link Properties}.
 *
 */
public class PropertiesImpl extends AbstractRESTService implements Properties
{
    @Override
    public Response getProperties()
    {
        // The content depends only on RepositoryItemProperty.values() and not on the request, so
        // every call builds the same list.
        PropertyList propertyList = PropertyList.builder().addProperties(Arrays.asList(RepositoryItemProperty.values())) // add all possible server item properties
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE) // add namespace
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()) // add self-link
            .build();
        // Unlike the profile list, no cache-control header or ETag is set here.
        return addProfileLink(Response.ok().entity(propertyList)).build();
    }

}

package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.talbetia.enterprise.server.rest.api.v4.repository.configuration.ConfigurationRepresentation;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;

/**
 * Implementation of {@link ConfigurationRepresentation}: each input parameter of a workflow by name with its current
 * value (<code>value</code>), the file name of its resource (<code>resource</code>) and its description in the
 * workflow's OpenAPI input parameters file (<code>schema</code>), as far as each is known.
 */
public class ConfigurationRepresentationImpl extends AbstractRESTService implements ConfigurationRepresentation {

    /** {@inheritDoc} */
    @Override
    public Response getConfiguration(final String path)
        throws NoSuchElementException, PermissionException, IOException {
        final Map<String, JsonNode> descriptions = new HashMap<>();
        final Map<String, Map<String, Object>> representation = new LinkedHashMap<>();
        new ConfigurationImpl(this).readInputParameters(path, descriptions).forEach((name, data) -> {
            final Map<String, Object> parameter = new LinkedHashMap<>();
            if ((data.getJSONValue() != null) || (data.getStringValue() != null)) {
                parameter.put("value", data.getJSONValue() != null ? data.getJSONValue() : data.getStringValue());
            }
            if (data.getResource() != null) {
                final String file = data.getResource().getPath();
                parameter.put("resource", file.substring(file.lastIndexOf('/') + 1));
            }
            if (descriptions.containsKey(name)) {
                parameter.put("schema", descriptions.get(name));
            }
            representation.put(name, parameter);
        });
        return addProfileLink(Response.ok(representation)).build();
    }
}

/*
 * Serves REST requests that read, set and delete the named properties of a workflow item in the
 * repository. Each of the three handlers opens a repository view in try-with-resources and looks
 * up the item by path. It then checks, in order, that the item exists, that the current user holds
 * the needed right (read for getting, write for setting and deleting) and that it is a workflow,
 * before touching any property. Property names are resolved through RepositoryItemProperty, and a
 * read value is returned as JSON shaped by the property's declared type.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.Properties;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class PropertiesImpl extends AbstractRESTService implements Properties {

    /**
     * Shared mapper used only to render boolean property values as JSON literals.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();


    /**
     * {@inheritDoc}
     */
    @Override
    public Response getProperty(final String workflowPath, final String propertyName)
        throws PermissionException, NoSuchElementException, WrongTypeException, JsonProcessingException {
        // A missing name is rejected before any view is opened, so such a request causes no
        // repository lookup.
        if(propertyName == null) {
            throw new IllegalArgumentException("Must specify 'name' parameter.");
        }

        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem item = view.find(workflowPath);

            if (item == null) {
                throw new NoSuchElementException("'" + workflowPath + "' does not exist.");
            }
            if (!m_userRightsManager.getUserPermission(item, true).can(Permission.Right.READ)) {
                throw new PermissionException(
                    "No read access for user '" + m_userRightsManager.getUsername() + "' to item '" + workflowPath + "'.");
            }
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException("Item '" + workflowPath + "' is not a workflow.");
            }
            // An unknown name is reported as a NoSuchElementException here, while the write
            // handlers report the same case as an IllegalArgumentException.
            final RepositoryItemProperty foundProp =
                RepositoryItemProperty.getPropertyForName(propertyName).orElseThrow(() ->
                new NoSuchElementException("Property '" + propertyName + "' doesn't match any known property."));

            final Map<RepositoryItemProperty, String> props = ((RepositoryCacheWorkflowItem)item).getProperties();
            // containsKey is used rather than a null check on get, so a key stored with a null
            // value yields null, and only a property absent from the map falls back to its
            // declared default.
            final String propValue = props.containsKey(foundProp) ? props.get(foundProp) : foundProp.getDefaultValue();

            final ResponseBuilder rb = Response.ok().entity(convertToJson(foundProp.getType(), propValue)).type(
                MediaType.APPLICATION_JSON);

            return addProfileLink(rb).build();
        }
    }

    private static String convertToJson(final RepositoryItemProperty.Type type, final String rawValue)
            throws JsonProcessingException {
        // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" becomes the
        // JSON literal true, while "yes" or a null raw value becomes false.
        if (type == RepositoryItemProperty.Type.BOOLEAN) {
            return MAPPER.writeValueAsString(Boolean.valueOf(rawValue));
        } else {
            // numbers are already formatted like JSON
            // also nulls (in case no default value is defined for the property)
            return rawValue;
        }
    }

    @Override
    public Response setProperties(final String workflowPath)
        throws PermissionException, NoSuchElementException, IOException, WrongTypeException, IllegalRequestException {
        final MultivaluedMap<String, String> queryParams = m_uriInfo.getQueryParameters();
        // Every query parameter is taken as a property assignment, so a request with none has
        // nothing to set and is refused before the write view opens.
        if (queryParams.isEmpty()) {
            throw new IllegalArgumentException("No properties specified.");
        }

        try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
            final RepositoryCacheItem item = view.find(workflowPath);

            if (item == null) {
                throw new NoSuchElementException("'" + workflowPath + "' does not exist.");
            }
            if (!m_userRightsManager.getUserPermission(item, true).can(Permission.Right.WRITE)) {
                throw new PermissionException(
                    "No write access for user '" + m_userRightsManager.getUsername() + "' to item '" + workflowPath + "'.");
            }
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException("Item '" + workflowPath + "' is not a workflow.");
            }

            final Map<RepositoryItemProperty, String> properties = new HashMap<>();
            // All parameters are validated and collected into the map first. The first bad one
            // throws out of the lambda, so setWorkflowProperties is never reached and this call
            // writes nothing.
            queryParams.forEach((final String key, final List<String> value) -> {
                final RepositoryItemProperty foundProp = RepositoryItemProperty.getPropertyForName(key)
                    .orElseThrow(() -> new IllegalArgumentException(
                        "Property '" + key + "' doesn't match any known property."));
                // Each property must appear exactly once: ?a=1&a=2 gives a two-element list and is
                // rejected.
                if (value.size() != 1) {
                    throw new IllegalArgumentException("A single value not provided for property '" + key + "'.");
                } else if (value.get(0) != null && !RepositoryItemProperty.isValidProperty(foundProp, value.get(0))) {
                    throw new IllegalArgumentException(
                        "Property value cannot be parsed into '" + foundProp.getType() + "' type.");
                }
                properties.put(foundProp, value.get(0));
            });

            view.setWorkflowProperties((RepositoryCacheWorkflowItem)item, properties);
        }

        // Success returns 204 No Content, built after the try block has closed the view.
        return addProfileLink(Response.noContent()).build();
    }

    @Override
    public Response deleteProperties(final String workflowPath, final String propertyName)
        throws PermissionException, NoSuchElementException, IOException, WrongTypeException, IllegalRequestException {
        try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
            final RepositoryCacheItem item = view.find(workflowPath);

            if (item == null) {
                throw new NoSuchElementException("'" + workflowPath + "' does not exist.");
            }
            if (!m_userRightsManager.getUserPermission(item, true).can(Permission.Right.WRITE)) {
                throw new PermissionException(
                    "No write access for user '" + m_userRightsManager.getUsername() + "' to item '" + workflowPath + "'.");
            }
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException("Item '" + workflowPath + "' is not a workflow.");
            }

            // Without a name, every property of the workflow is deleted; with one, only that
            // property is deleted, after checking that the name is known.
            if(propertyName != null) {
                final RepositoryItemProperty foundProp = RepositoryItemProperty.getPropertyForName(propertyName)
                        .orElseThrow(() -> new IllegalArgumentException("Property '" + propertyName + "' doesn't match any known property."));

                view.deleteWorkflowProperty((RepositoryCacheWorkflowItem)item, foundProp);
            } else {
                view.deleteWorkflowProperties((RepositoryCacheWorkflowItem)item);
            }
        }

        return addProfileLink(Response.noContent()).build();
    }

}

/*
 * Admin-only reading and writing of the server options held by the server configuration; every
 * public method checks the user's rights first. The two bulk updates flatten a JSON object into
 * string values, differ only in the reset flag they pass on, and answer with the full plain
 * configuration. The single-option update trims the value and answers with that option.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.config;

import com.talbetia.enterprise.server.rest.api.v4.admin.config.ServerConfiguration;
import com.talbetia.enterprise.server.rest.api.v4.admin.config.ent.Configuration;
import com.talbetia.enterprise.server.rest.api.v4.admin.config.ent.DetailedConfiguration;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.ws.rs.core.Response;

/** @see ServerConfiguration */
public class ServerConfigurationImpl extends AbstractAdminRESTService implements ServerConfiguration {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getConfiguration(final boolean details) throws PermissionException {
        checkUserRights();
        if (!details) {
            // The options are copied into a new map, so the entity is a snapshot of the current
            // values.
            return createResponse(Configuration.builder(new HashMap<>(m_serverConfig.getOptions())).build());
        }
        final Map<String, DetailedConfiguration.Option> options = new HashMap<>();
        // Each option carries its value, default, description, type and whether it needs a
        // restart; the last constructor argument is always false here.
        m_serverConfig.getOptions().forEach((k, v) -> options.put(k, new DetailedConfiguration.Option(v,
            m_serverConfig.getDefault(k), m_serverConfig.getDescription(k), m_serverConfig.getType(k),
            m_serverConfig.requiresRestart(k), false)));
        return createResponse(DetailedConfiguration.builder(options).build());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getConfiguration(final String option) throws PermissionException {
        checkUserRights();
        // The option's raw value is the whole entity, with no wrapping object.
        return Response.ok(m_serverConfig.getOption(option)).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response updateConfigurationWithReset(final JsonObject configuration)
        throws PermissionException, IOException {
        // Reset and retain share update() and differ only in the flag passed to the configuration.
        return update(configuration, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response updateConfigurationWithRetain(final JsonObject configuration)
        throws PermissionException, IOException {
        return update(configuration, false);
    }

    private Response update(final JsonObject configuration, final boolean reset)
        throws PermissionException, IOException {
        checkUserRights();
        final Map<String, String> values = new HashMap<>();
        // JSON strings are unwrapped, so "x" is stored as x; other values keep their JSON text: 42
        // becomes "42", true becomes "true", and an object becomes its serialized form.
        configuration.forEach((k, v) -> values.put(k, v instanceof JsonString ? ((JsonString)v).getString()
            : v.toString()));
        // The configuration decides what the reset flag does; this class only passes it on.
        m_serverConfig.update(values, reset);
        // Answers with the plain configuration, without details, whichever endpoint called.
        return getConfiguration(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response updateConfiguration(final String option, final String value)
        throws PermissionException, IOException {
        checkUserRights();
        // Surrounding whitespace is trimmed, so " 8080\n" is stored as "8080"; the flag passed is
        // false, as for the retain update.
        m_serverConfig.update(Map.of(option, value.trim()), false);
        // Answers with the option as read back after the update.
        return getConfiguration(option);
    }
}

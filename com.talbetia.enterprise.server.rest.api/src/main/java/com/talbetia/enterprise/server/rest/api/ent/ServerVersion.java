/*
 * Wraps only the server's Version as a deprecated resource, created either by
 * builder(version).build() or by Jackson through the private creator. Unknown properties are
 * ignored, so a payload with more fields than version and @controls can still be read into it.
 */
package com.talbetia.enterprise.server.rest.api.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.knime.core.util.Version;

/**
 * Resource containing the KNIME version of the running KNIME Server.
 *
 */
@Deprecated
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerVersion extends MasonObject {

    /**
     * The only state is the version. build passes the builder to the package-private constructor,
     * which copies the version and then calls reset.
     */
    public static class ServerVersionBuilder extends MasonObjectBuilder<ServerVersionBuilder, ServerVersion> {

        Version m_version;

        ServerVersionBuilder(final Version version) {
            m_version = version;
        }

        @Override
        protected void reset() {
            super.reset();
        }

        @Override
        public @NonNull ServerVersion build() {
            return new ServerVersion(this);
        }

    }

    private final Version m_version;

    @JsonCreator
    private ServerVersion(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("version") final Version version) {
        super(namespaces, controls);
        m_version = version;
    }

    ServerVersion(final ServerVersionBuilder builder) {
        super(builder);
        m_version = builder.m_version;
        builder.reset();
    }

    @JsonProperty("version")
    public Version getVersion() {
        return m_version;
    }

    @Override
    public @NonNull String toString() {
        // Dereferences m_version directly, so an instance built or read with a null version throws
        // NullPointerException here.
        return m_version.toString();
    }

    public static ServerVersionBuilder builder(final Version version) {
        return new ServerVersionBuilder(version);
    }

}

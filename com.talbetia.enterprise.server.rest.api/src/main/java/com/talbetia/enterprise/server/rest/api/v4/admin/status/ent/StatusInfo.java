/*
 * Mason document reporting server status: name, version, uptime, an executors description and a
 * string-to-string map of configuration entries. StatusInfoBuilder collects these values through
 * setters that reject null or negative input. The package-private constructor then copies them,
 * wrapping the map in a read-only view. Jackson instead uses the private creator, which maps the
 * lowercase JSON keys executorsinfo and configinfo. Equality and hashing cover all five fields but
 * not the controls.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.status.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class StatusInfo extends MasonObject {

    public static class StatusInfoBuilder extends MasonObjectBuilder<StatusInfoBuilder, StatusInfo> {

        /**
         * Stays null unless name is called. build does not check that any setter ran.
         */
        String m_name = null;

        String m_version = null;

        /**
         * Minus one marks an unset uptime. The uptime setter can never produce it, since it
         * rejects negative values.
         */
        long m_uptime = -1;

        String m_executorsInfo = null;

        Map<String, String> m_configInfo = new HashMap<>();

        StatusInfoBuilder() {
            super();
        }

        @Override
        public @NonNull StatusInfo build() {
            return new StatusInfo(this);
        }

        public StatusInfoBuilder name(final String name) {
            if (name == null) {
                throw new IllegalArgumentException("Server's name must not be null");
            }
            m_name = name;
            return this;
        }

        public StatusInfoBuilder version(final String version) {
            if (version == null) {
                throw new IllegalArgumentException("Server's version must not be null");
            }
            m_version = version;
            return this;
        }

        /**
         * Zero is accepted even though the message says positive. Only values below zero throw.
         */
        public StatusInfoBuilder uptime(final long uptime) {
            if (uptime < 0) {
                throw new IllegalArgumentException("Server's uptime must be positive.");
            }
            m_uptime = uptime;
            return this;
        }

        public StatusInfoBuilder executorsInfo(final String executorsInfo) {
            if (executorsInfo == null) {
                throw new IllegalArgumentException("Server's executors info must not be null.");
            }
            m_executorsInfo = executorsInfo;
            return this;
        }

        public StatusInfoBuilder configInfo(final Map<String, String> configInfo) {
            if (configInfo == null) {
                throw new IllegalArgumentException("Server's config info must not be null.");
            }
            // Stores the caller's map itself. The read-only view created later still reflects
            // changes the caller makes to this map.
            m_configInfo = configInfo;
            return this;
        }

        /**
         * Restores every field to its initial default so that the builder could be reused for
         * another StatusInfo.
         */
        @Override
        protected void reset() {
            super.reset();
            m_name = null;
            m_executorsInfo = null;
            m_uptime = -1;
            m_version = null;
            m_configInfo = new HashMap<>();
        }
    }

    private final String m_name;

    private final String m_version;

    private final long m_uptime;

    private final String m_executorsInfo;

    private final Map<String, String> m_configInfo;

    StatusInfo(final StatusInfoBuilder builder) {
        super(builder);
        m_name = builder.m_name;
        m_version = builder.m_version;
        m_uptime = builder.m_uptime;
        m_executorsInfo = builder.m_executorsInfo;
        // Only the map is wrapped. The other values are immutable strings or a primitive and are
        // copied as they are.
        m_configInfo = Collections.unmodifiableMap(builder.m_configInfo);
    }

    /**
     * The namespaces come from Jackson injection rather than from the JSON. The controls, unlike
     * in UserRole, are passed to the superclass without a null fallback.
     */
    @JsonCreator
    private StatusInfo(@JacksonInject final NamespaceRegistry namespaces, //
        @JsonProperty("@controls") final Map<String, Control> controls, //
        @JsonProperty("name") final String name, //
        @JsonProperty("version") final String version, //
        @JsonProperty("uptime") final long uptime, //
        @JsonProperty("executorsinfo") final String executorsInfo, //
        @JsonProperty("configinfo") final Map<String, String> configInfo) {
        super(namespaces, controls);
        m_name = name;
        m_version = version;
        m_uptime = uptime;
        m_executorsInfo = executorsInfo;
        m_configInfo = Collections.unmodifiableMap(configInfo);
    }

    public static StatusInfoBuilder builder() {
        return new StatusInfoBuilder();
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        StatusInfo si = (StatusInfo)o;
        // All five fields must match. The map comparison uses Map.equals, so entry order does not
        // matter.
        if ((si.m_uptime == m_uptime) && (si.m_name.equals(m_name)) && (si.m_version.equals(m_version))
            && (si.m_executorsInfo.equals(m_executorsInfo)) && (si.m_configInfo.equals(m_configInfo))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds in each field with multiplier 37, in the same order as equals. For example,
        // starting from r equal to 1, after the name r is 37 plus the name's hash. The uptime of 5
        // contributes Long.hashCode(5), which is 5, since the high word is zero.
        int r = 1;
        r = 37 * r + m_name.hashCode();
        r = 37 * r + m_version.hashCode();
        r = 37 * r + Long.hashCode(m_uptime);
        r = 37 * r + m_executorsInfo.hashCode();
        r = 37 * r + m_configInfo.hashCode();

        return r;
    }

    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    @JsonProperty("version")
    public String getVersion() {
        return m_version;
    }

    @JsonProperty("uptime")
    public long getUptime() {
        return m_uptime;
    }

    @JsonProperty("executorsinfo")
    public String getExecutorsInfo() {
        return m_executorsInfo;
    }

    @JsonProperty("configinfo")
    public Map<String, String> getConfigInfo() {
        return m_configInfo;
    }

}

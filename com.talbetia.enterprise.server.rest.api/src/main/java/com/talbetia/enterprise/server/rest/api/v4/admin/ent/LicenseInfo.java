/*
 * Extends the shared license fields with per-category user limits and a core count. The builder
 * gathers limits and active users for each category in two separate maps, and the builder
 * constructor merges them into one UserLimit per category before resetting the builder. On the
 * JSON path, Jackson passes controls, license type and core count to the private creator and then
 * fills the categories through the setter bound to "users".
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.User;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Server license information
 */
public class LicenseInfo extends AbstractLicenseInfo {

    /**
     * Category name to its limit and active users; each category appears once, whichever builder
     * map it came from.
     */
    private final Map<String, UserLimit> m_userLimits;

    private final int m_maximumCores;

    /**
     * Builder for {@link LicenseInfo}.
     */
    public static class LicenseInfoBuilder
        extends AbstractLicenseInfoBuilder<LicenseInfoBuilder, LicenseInfo> {
        Map<String, Integer> m_userLimits;

        Map<String, Collection<User>> m_userInfos;

        int m_maximumCores;

        /**
         * Creates a new builder.
         *
         * @param licenseType
         * @param expirationDate
         * @param company
         * @param customer
         */
        LicenseInfoBuilder(final String licenseType, final LocalDate expirationDate,
            final String company, final String customer) {
            super(licenseType, expirationDate, company, customer);
            m_userLimits = new HashMap<>();
            m_userInfos = new HashMap<>();
            // Starts at -1 when no core count is set; reset restores the same value.
            m_maximumCores = -1;
        }

        /**
         * Sets the limit for a user category.
         *
         * @param type
         * @param limit
         * @return current builder
         */
        public LicenseInfoBuilder userLimits(final String type, final int limit) {
            m_userLimits.put(type, limit);
            return this;
        }

        /**
         * Adds users of a category.
         *
         * @param type
         * @param users
         * @return current builder
         */
        public LicenseInfoBuilder activeUsers(final String type, final Collection<User> users) {
            // Stores the caller's collection without copying, and a second call for the same type
            // replaces the first; UserLimit copies it when build runs.
            m_userInfos.put(type, users);
            return this;
        }

        /**
         * Sets the maximum number of used cores.
         *
         * @param count
         * @return current builder
         */
        public LicenseInfoBuilder maximumCores(final int count) {
            m_maximumCores = count;
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            m_userLimits = new HashMap<>();
            m_userInfos = new HashMap<>();
            m_maximumCores = -1;
        }

        /**
         * Creates a new instance of this class.
         */
        @Override
        public @NonNull LicenseInfo build() {
            return new LicenseInfo(this);
        }
    }

    /**
     * Creates a builder.
     *
     * @param licenseType
     * @param expirationDate
     * @param company
     * @param customer
     * @return <code>LicenseInfoBuilder</code>
     */
    public static LicenseInfoBuilder builder(final String licenseType, final LocalDate expirationDate,
        final String company, final String customer) {
        return new LicenseInfoBuilder(licenseType, expirationDate, company, customer);
    }

    /** JSON deserialization constructor */
    @JsonCreator
    @SuppressWarnings("unused")
    private LicenseInfo(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("licenseType") final String licenseType,
        @JsonProperty("maximumCores") final int maximumCores) {
        // Null controls are turned into an empty map here, and the superclass constructor repeats
        // the same check.
        super(namespaces, controls != null ? controls : Collections.emptyMap(), licenseType);
        // Starts empty; setUserLimits fills it after construction.
        m_userLimits = new HashMap<>();
        m_maximumCores = maximumCores;
    }

    LicenseInfo(final LicenseInfoBuilder builder) {
        super(builder);
        m_maximumCores = builder.m_maximumCores;
        m_userLimits = new HashMap<>();

        // The union of category names from both builder maps, so a category with only users or
        // only a limit still gets an entry.
        Set<String> types = new HashSet<>();
        types.addAll(builder.m_userInfos.keySet());
        types.addAll(builder.m_userLimits.keySet());

        for (String type : types) {
            Collection<User> userInfos = builder.m_userInfos.getOrDefault(type, Collections.emptyList());
            // A missing side takes a default: with limits {"a"=5} and users {"b"=[u1, u2]}, the
            // result is a with limit 5 and no users, and b with limit 0 and users u1 and u2.
            Integer limit = builder.m_userLimits.getOrDefault(type, 0);

            m_userLimits.put(type, new UserLimit(limit, userInfos));
        }

        // Runs after all fields are taken, so the builder gets fresh collections and later builder
        // calls cannot change this instance's lists.
        builder.reset();
    }

    @SuppressWarnings("unused")
    @JsonProperty("users")
    private void setUserLimits(final Map<String, UserLimit> limits) {
        // Merges the deserialized categories into the map; a repeated key keeps the last value.
        m_userLimits.putAll(limits);
    }

    /**
     * @return the user limits
     */
    @JsonProperty("users")
    public Map<String, UserLimit> getUserLimits() {
        // Read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(m_userLimits);
    }

    /**
     * @return the maximum number of cores
     */
    @JsonProperty("maximumCores")
    public int getMaximumCores() {
        return m_maximumCores;
    }
}

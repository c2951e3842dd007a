package com.talbetia.enterprise.server.rest.api.v4.licenses.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.mason.jackson.Views;
import com.talbetia.enterprise.server.rest.api.v4.admin.ent.AbstractLicenseInfo;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * "inUse" is written to JSON but ignored on input, because it is derived from the issued ties.
 */
@JsonIgnoreProperties(value = "inUse", allowGetters = true)
@JsonPropertyOrder({ "limit", "inUse", "issuedLicenses" })
public class MasterLicenseInfo extends AbstractLicenseInfo {

    /**
     * @param licenseType the license type
     * @param expiration the expiration date
     * @param company the company
     * @param customer the customer
     * @return a new builder
     */
    public static MasterLicenseInfoBuilder builder(final String licenseType, final LocalDate expiration,
        final String company, final String customer) {
        return new MasterLicenseInfoBuilder(licenseType, expiration, company, customer);
    }

    /**
     *
     * Builder for creating instances of type {@link MasterLicenseInfo}.
     *
     */
    public static class MasterLicenseInfoBuilder
        extends AbstractLicenseInfoBuilder<MasterLicenseInfoBuilder, MasterLicenseInfo> {

        /**
         * These fields are package-private so the MasterLicenseInfo constructor can read them
         * directly.
         */
        int m_userLimit;

        Map<String, List<LicenseTie>> m_licenseTies = new HashMap<>();

        /**
         * @param licenseType the license type
         * @param expiration the expiration date
         * @param company the company
         * @param customer the customer
         */
        MasterLicenseInfoBuilder(final String licenseType, final LocalDate expiration, final String company,
            final String customer) {
            super(licenseType, expiration, company, customer);
        }

        /**
         * @param limit the user limit
         * @return this builder
         */
        public MasterLicenseInfoBuilder userLimit(final int limit) {
            m_userLimit = limit;
            return this;
        }

        /**
         * @param user the username
         * @param ties the tie information for the specified username
         * @return this builder
         */
        public MasterLicenseInfoBuilder licenseTie(final String user, final List<LicenseTie> ties) {
            // A second call for the same user replaces that user's earlier ties.
            m_licenseTies.put(user, ties);
            return this;
        }

        /**
         * Reset builder to default state.
         */
        @Override
        protected void reset() {
            super.reset();
            // A new map is assigned instead of clearing the old one, because the built instance
            // keeps the old map. Clearing it would empty that instance.
            m_licenseTies = new HashMap<>();
        }

        /**
         * Create new {@link MasterLicenseInfo} instance using current configuration.
         *
         * @return a new {@link MasterLicenseInfo} based on configuration of this builder
         */
        @Override
        public @NonNull MasterLicenseInfo build() {
            return new MasterLicenseInfo(this);
        }

    }

    private int m_userLimit;

    private final Map<String, List<LicenseTie>> m_licenseTies;

    // Used for deserialization. null controls become an empty map, and the ties start empty until
    // setLicenseTies fills them.
    @JsonCreator
    private MasterLicenseInfo(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("licenseType") final String licenseType) {
        super(namespaces, controls != null ? controls : Collections.emptyMap(), licenseType);
        m_licenseTies = new HashMap<>();
    }

    MasterLicenseInfo(final MasterLicenseInfoBuilder builder) {
        super(builder);
        m_userLimit = builder.m_userLimit;
        // Takes the builder's map itself, not a copy. The reset that follows gives the builder a
        // new map, so the two stop sharing it.
        m_licenseTies = builder.m_licenseTies;
        builder.reset();
    }

    /**
     * @param limit the user limit
     */
    @JsonProperty("limit")
    private void setUserLimit(final int limit) {
        m_userLimit = limit;
    }

    @JsonProperty("issuedLicenses")
    private void setLicenseTies(final Map<String, List<LicenseTie>> ties) {
        // Merges into the existing map; entries already present with the same user are
        // overwritten.
        m_licenseTies.putAll(ties);
    }

    /**
     * @return the user limit
     */
    @JsonProperty("limit")
    public int getUserLimit() {
        return m_userLimit;
    }

    @JsonProperty("issuedLicenses")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonView(Views.Admin.class)
    public Map<String, List<LicenseTie>> getLicenseTies() {
        // Read-only view. It is only written in the admin view and is left out when empty.
        return Collections.unmodifiableMap(m_licenseTies);
    }

    @JsonProperty("inUse")
    int activeUserCount() {
        return m_licenseTies.size();
    }

    // only serialized in the admin view
    @Override
    @JsonView(Views.Admin.class)
    public Map<String, String> getHostIdentifiers() {
        return super.getHostIdentifiers();
    }
}

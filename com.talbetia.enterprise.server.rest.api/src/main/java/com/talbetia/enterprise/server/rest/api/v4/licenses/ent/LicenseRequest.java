package com.talbetia.enterprise.server.rest.api.v4.licenses.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class LicenseRequest {

    private final String m_knimeId;
    private final String m_clientUser;
    private final Collection<String> m_macs;

    /**
     * @param knimeId The knime ID of the client requesting the license
     * @param clientUser The user name requiring the client license
     * @param macs The MAC address of the client's network interfaces
     */
    @JsonCreator
    public LicenseRequest(@JsonProperty("knimeId") final String knimeId,
        @JsonProperty("user") final String clientUser,
        @JsonProperty("macs") final Collection<String> macs) {

        // The JSON property "user" maps to clientUser. knimeId may be null.
        m_knimeId = knimeId;
        m_clientUser = clientUser;
        // The list is copied so that later changes to the caller's collection do not show here. A
        // null or missing "macs" value fails with NullPointerException.
        m_macs = Collections.unmodifiableList(new ArrayList<>(macs));
    }

    /**
     * @return the name of user requesting the client license
     */
    @JsonProperty("user")
    public String getClientUser() {
        return m_clientUser;
    }

    /**
     * @return The knime id of the client requesting the license if specified
     */
    @JsonProperty("knimeId")
    public Optional<String> getKnimeId() {
        // A missing KNIME ID gives an empty Optional rather than null.
        return Optional.ofNullable(m_knimeId);
    }

    /**
     * @return the MAC addresses of the client for creating a MAC tie
     */
    @JsonProperty("macs")
    public Collection<String> getMACs() {
        return m_macs;
    }
}

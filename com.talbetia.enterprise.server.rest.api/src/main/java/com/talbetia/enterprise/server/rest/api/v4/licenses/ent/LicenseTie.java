package com.talbetia.enterprise.server.rest.api.v4.licenses.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

public class LicenseTie {

    private final String m_knimeId;
    private final Collection<String> m_macs;

    /**
     * @param knimeId The KNIME ID to be tied to the license
     * @param macs The MAC addresses to be tied to the license
     */
    @JsonCreator
    public LicenseTie(@JsonProperty("knimeId") final String knimeId,
        @JsonProperty("macs") final Collection<String> macs) {

        // null becomes "", so hashCode never dereferences null and an absent ID equals an empty
        // one. NON_EMPTY then leaves it out of the JSON.
        m_knimeId = knimeId == null ? "" : knimeId;
        // The list is copied and made read-only. A null or missing "macs" value throws
        // NullPointerException.
        m_macs = Collections.unmodifiableList(new ArrayList<>(macs));
    }


    /**
     * @return the KNIME ID tie of the license if supplied
     */
    @JsonProperty("knimeId")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public String getKnimeId() {
        return m_knimeId;
    }

    /**
     * @return the MAC addresses tied to the license
     */
    @JsonProperty("macs")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Collection<String> getMACs() {
        return m_macs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based combination. For example, hashes 5 and 7 give 31*(31*1+5)+7 = 1123.
        result = prime * result + m_knimeId.hashCode();
        result = prime * result + m_macs.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LicenseTie other = (LicenseTie)obj;
        if (!Objects.equals(m_knimeId, other.m_knimeId)) {
            return false;
        }
        // List equality depends on order, so the same MACs in a different order are not equal.
        if (!Objects.equals(m_macs, other.m_macs)) {
            return false;
        }
        return true;
    }
}

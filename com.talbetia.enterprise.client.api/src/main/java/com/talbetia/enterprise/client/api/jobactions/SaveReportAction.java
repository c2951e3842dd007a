/*
 * Holds the settings of a job action that saves a report: a location, a set of report output
 * formats and a flag for appending a timestamp. The Jackson-annotated constructor checks and
 * normalizes the location before storing it, and the getters expose the same JSON property names.
 * writeExternal and readExternal exchange the fields in one fixed order after the base class data,
 * so the two methods must be changed together. equals and hashCode combine all three fields with
 * the base class result.
 */
package com.talbetia.enterprise.client.api.jobactions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.report.ReportingConstants;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Represents a {@link JobDefaultActions}. Saves the current workflow as the given,
 * {@link ReportingConstants.RptOutputFormat} at a certain location
 *
 * @see Action
 */
@JsonTypeName(value = "SaveReport")
public class SaveReportAction extends Action implements Externalizable {

    /** Auto-generated svu */
    private static final long serialVersionUID = 1L;

    private String m_location;

    private boolean m_appendTimeStamp;

    private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

    /**
     * Required for deserialization
     */
    public SaveReportAction() {

    }

    /**
     * Constructs a save report action.
     *
     * @param name the custom name
     * @param location the report location
     * @param reportFormats the set of {@link RptOutputFormat RptOutputFormats}
     * @param appendTimeStamp <code>true</code> if a timestamp should be appended
     */
    public SaveReportAction(@JsonProperty("customName") final String name,
        @JsonProperty("location") final String location,
        @JsonProperty("reportFormats") final Collection<RptOutputFormat> reportFormats,
        @JsonProperty("appendTimeStamp") final boolean appendTimeStamp) {
        super(name);
        // StringUtils.trim returns null for null input and isEmpty is true for null, so a null
        // location and a blank one such as "  " are both rejected by the next check.
        String tmp = StringUtils.trim(location);
        if (StringUtils.isEmpty(tmp)) {
            throw new IllegalArgumentException("The location must not be null!");
        }

        if (reportFormats == null || reportFormats.isEmpty()) {
            throw new IllegalArgumentException("At least one valid report format must be provided!");
        }

        // A trailing slash leaves no report name, so a location like "reports/" is refused.
        if (StringUtils.endsWith(tmp, "/")) {
            throw new IllegalArgumentException(new StringBuilder("Location '").append(tmp)
                .append("' does not contain a valid name for the report.").toString());
        }
        try {
            // The returned path is discarded; the call only tests the string against the default
            // file system's path syntax, and the failure is rethrown with its cause kept.
            Paths.get(tmp);
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException(
                new StringBuilder("Location '").append(tmp).append("' is not valid.").toString(), e);
        }

        // Locations are stored with a leading slash, so "reports/q1" becomes "/reports/q1" while
        // "/reports/q1" is kept unchanged.
        m_location = tmp.startsWith("/") ? tmp : new StringBuilder("/").append(tmp).toString();
        // The set drops duplicate formats, and its elements are copied, so later changes to the
        // caller's collection do not reach this action.
        m_reportFormats.addAll(reportFormats);
        m_appendTimeStamp = appendTimeStamp;
    }

    /**
     * Getter for serialization
     *
     * @return the report location
     */
    @JsonProperty("location")
    public String getLocation() {
        return m_location;
    }

    /**
     * Getter for serialization
     *
     * @return the report formats
     */
    @JsonProperty("reportFormats")
    public Collection<RptOutputFormat> getReportFormats() {
        // Callers get a read-only view of the live set rather than a copy.
        return Collections.unmodifiableCollection(m_reportFormats);
    }

    /**
     * Getter for serialization
     *
     * @return <code>true</code> if a timestamp should be appended to the filename
     */
    @JsonProperty("appendTimeStamp")
    public boolean isAppendTimeStamp() {
        return m_appendTimeStamp;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The base class data is written first, followed by the location, the flag, a format count
        // and then one string per format; readExternal reads them back in this same order.
        super.write(out, 20190307);
        out.writeUTF(m_location);
        out.writeBoolean(m_appendTimeStamp);
        out.writeInt(m_reportFormats.size());
        for (RptOutputFormat format : m_reportFormats) {
            out.writeUTF(format.toString());
        }
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.read(in);
        m_location = in.readUTF();
        m_appendTimeStamp = in.readBoolean();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Each string is upper-cased before valueOf, which throws IllegalArgumentException
            // when no constant matches.
            m_reportFormats.add(RptOutputFormat.valueOf(in.readUTF().toUpperCase()));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof SaveReportAction)) {
            return false;
        }

        SaveReportAction other = (SaveReportAction)obj;
        // Set equality ignores iteration order, so two actions holding the same formats compare
        // equal.
        if (!m_location.equals(other.m_location) || !m_reportFormats.equals(other.m_reportFormats)
            || m_appendTimeStamp != other.m_appendTimeStamp || !super.equals(other)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 13 before adding the next field's hash, so
        // the field order matters to the final value.
        final int prime = 13;
        int result = 1;
        result = prime * result + m_location.hashCode();
        result = prime * result + m_reportFormats.hashCode();
        result = prime * result + Boolean.hashCode(m_appendTimeStamp);
        result = prime * result + super.hashCode();
        return result;
    }

}

package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * POJO for the post exec action that can save a work flow resource as a report.
 *
 * @noreference This class is not intended to be referenced by clients.
 *
 * @noimplement This class is not intended to be implemented by clients.
 */
@JsonPropertyOrder({
    "type",
    "customName",
    "location",
    "reportFormats",
    "appendTimeStamp"})
@JsonTypeName("SaveReport")
@Schema(title = "SaveReport",
        description = "Action for saving reports on the server.",
        requiredProperties = { "location", "reportFormats" })
public class SaveReportAction extends Action {

    private final String m_location;

    // A set, so duplicate formats collapse: [PDF, PDF] is stored once.
    private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

    private final boolean m_appendTimeStamp;

    // Holds reportName trimmed. It is empty when reportName was null or blank.
    private final Optional<String> m_reportName;

    /**
     * Constructs the {@link SaveReportAction}.
     *
     * @param customName the custom name of the action, if <code>null</code> it will be converted to an empty string.
     * @param location the location of the resource to be saved as report.
     * @param reportFormats the formats of the generated reports
     * @param appendTimeStamp whether or not the time stamp shall be appended to the report
     * @throws IllegalArgumentException if the location or the report formats are missing or invalid
     */
    public SaveReportAction(@Nullable final String customName,
            final String location,
            final Collection<RptOutputFormat> reportFormats,
            final boolean appendTimeStamp) {
        // Passes no report name, so with this constructor the location must not end with '/'.
        this(customName, location, reportFormats, appendTimeStamp, null);
    }

    /**
     * Constructs the {@link SaveReportAction}.
     *
     * @param customName the custom name of the action, if <code>null</code> it will be converted to an empty string.
     * @param location the location of the resource to be saved as report.
     * @param reportFormats the formats of the generated reports
     * @param appendTimeStamp whether or not the time stamp shall be appended to the report
     * @param reportName the name of the report. Must not be <code>null</code> if <code>location</code> ends with
     *            '/'.
     * @throws IllegalArgumentException if the location, the report formats or the report name are missing or invalid
     */
    @JsonCreator
    public SaveReportAction(@JsonProperty("customName") final String customName,
        @JsonProperty("location") final String location,
        @JsonProperty("reportFormats") final Collection<RptOutputFormat> reportFormats,
        @JsonProperty("appendTimeStamp") final boolean appendTimeStamp,
        @JsonProperty("reportName") @Nullable final String reportName) {

        super(customName);

        // StringUtils.trim keeps null as null, so a missing location is caught by the empty check
        // below. A blank location trims to "" and is rejected the same way.
        final String tmp = StringUtils.trim(location);
        final String tmpName = StringUtils.trim(reportName);
        if (StringUtils.isEmpty(tmp)) {
            throw new IllegalArgumentException("The location must not be null!");
        }

        // Rejects both a null and an empty collection.
        if (CollectionUtils.isEmpty(reportFormats)) {
            throw new IllegalArgumentException("At least one valid report format must be provided!");
        }
        // A location ending in '/' names only a folder, so the report name must supply the file
        // name. "/reports/" with no name is rejected, while "/reports/" with name "q1" is
        // accepted.
        if (StringUtils.isEmpty(tmpName) && StringUtils.endsWith(tmp, "/")) {
            throw new IllegalArgumentException(
                new StringBuilder().append("Location '").append(tmp).append("' does not contain a valid name for the report.").toString());
        }
        // containsAny returns false for a null name, so an absent report name passes. Only the
        // name is checked for these characters, not the location.
        if (StringUtils.containsAny(tmpName, "*?#:\"<>|\\")) {
            throw new IllegalArgumentException(String.format("'%s' contains illegal characters ('%s')", tmpName, "*?#:\"<>|\\"));

        }

        // Paths.get is called only to validate the location and its result is dropped. Which
        // strings it accepts depends on the platform's default file system.
        try {
            Paths.get(tmp);
        } catch (InvalidPathException ex) {
            throw new IllegalArgumentException(
                    new StringBuilder().append("Location '").append(tmp).append("' is not valid.").toString(), ex);
        }

        // we make sure to store the location in standard form which is an absolute path starting with '/'.
        // ...unless the location starts with '*', in which case it is kept as it is.
        m_location = StringUtils.startsWithAny(tmp, "/", "*") ? tmp : new StringBuilder().append("/").append(tmp).toString();
        // The formats are copied into this object's own set, so later changes to the caller's
        // collection do not reach it.
        m_reportFormats.addAll(reportFormats);
        m_appendTimeStamp = appendTimeStamp;
        m_reportName = Optional.ofNullable(StringUtils.trimToNull(tmpName));
    }

    /**
     * @return the location where the report shall be saved.
     */
    @JsonProperty("location")
    @Schema(description = "The location on the server where the report shall be stored.", example = "/my_report")
    public String getLocation() {
        // Always starts with '/' or '*': a location "reports/q1" is returned as "/reports/q1", and
        // "*x" is returned unchanged.
        return m_location;
    }

    /**
     * @return the report format
     */
    @JsonProperty("reportFormats")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @ArraySchema(
            arraySchema = @Schema(description = "The format of the report in case the workflow has a report."),
            schema = @Schema(example = "PDF"))
    public Collection<RptOutputFormat> getReportFormats() {
        return Collections.unmodifiableCollection(m_reportFormats);
    }

    /**
     * @return whether or not the time stamp shall be appended to the report name
     */
    @JsonProperty("appendTimeStamp")
    @Schema(description = "If the timestamp shall be appended to the report; "
            + "if set to false previous reports with the given name and location are overwritten.",
            example = "true")
    public boolean isAppendTimeStamp() {
        return m_appendTimeStamp;
    }

    /**
     * @return an optional (i.e. maybe empty) report name, if specified, never <code>null</code>.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("reportName")
    public Optional<String> getReportName() {
        // With NON_EMPTY, an empty Optional leaves "reportName" out of the JSON entirely.
        return m_reportName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), m_location, m_reportFormats, m_appendTimeStamp, m_reportName);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final SaveReportAction other = (SaveReportAction)obj;
        // The location was normalized in the constructor, so "a" and "/a" compare equal here.
        if (super.equals(obj) && Objects.equals(m_location, other.m_location)
                && CollectionUtils.isEqualCollection(m_reportFormats, other.m_reportFormats)
                && (m_appendTimeStamp == other.m_appendTimeStamp)
                && Objects.equals(m_reportName, other.m_reportName)) {
            return true;
        }
        return false;
    }
}

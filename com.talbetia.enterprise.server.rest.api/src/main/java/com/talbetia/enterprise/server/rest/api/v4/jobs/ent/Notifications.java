package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

public class Notifications {

    /**
     * Recipients are kept as a set, so duplicate addresses collapse into one and insertion order
     * is not kept.
     */
    private Set<InternetAddress> m_recipients = new HashSet<>();

    private Set<RptOutputFormat> m_reportFormats = new HashSet<>();

    private URL m_reportLocation;

    /**
     * Sets the recipients.
     *
     * @param recipients the list with recipients
     */
    public void setRecipients(final Collection<InternetAddress> recipients) {
        // If recipients is null, addAll throws after clear() has already run, which leaves the set
        // empty.
        m_recipients.clear();
        m_recipients.addAll(recipients);
    }

    /**
     * Adds a recipient.
     *
     * @param recipient the recipient to add
     */
    public void addRecipient(final InternetAddress recipient) {
        m_recipients.add(recipient);
    }

    /**
     * Sets the recipients from String (used by Jackson).
     *
     * @param recipients list with e-mail addresses
     * @throws AddressException if some address is not correct
     */
    @JsonProperty("recipients")
    private void setRecipientsFromString(final Collection<String> recipients) throws AddressException {
        // Each entry is parsed into an InternetAddress. If one entry throws AddressException, only
        // the entries before it remain, because the set has already been cleared. This pairs with
        // the getter's ToStringSerializer, so addresses are written as strings and read back
        // through this method.
        m_recipients.clear();
        for (String email : recipients) {
            m_recipients.add(new InternetAddress(email));
        }
    }

    /**
     * Sets the report formats.
     *
     * @param reportFormats the list with report formats
     */
    @JsonProperty("reportFormats")
    public void setReportFormats(final Collection<RptOutputFormat> reportFormats) {
        m_reportFormats.clear();
        m_reportFormats.addAll(reportFormats);
    }

    /**
     * Adds a report format.
     *
     * @param format the format to add
     */
    @JsonProperty("reportFormats")
    public void addReportFormats(final RptOutputFormat format) {
        m_reportFormats.add(format);
    }

    /**
     * Sets the local report location.
     *
     * @param location the report location
     */
    @JsonProperty("localReportLocation")
    public void setLocalReportLocation(final URL location) {
        // Null is accepted and removes the location. Any non-null URL must use the file protocol,
        // and otherwise the stored value stays unchanged.
        if (location != null && !"file".equals(location.getProtocol())) {
            throw new IllegalArgumentException("Local report location must have 'file' protocol");
        }
        m_reportLocation = location;
    }

    /**
     * Returns an unmodifiable list with recipients.
     *
     * @return recipients
     */
    @JsonProperty("recipients")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<InternetAddress> getRecipients() {
        // This is a read-only view of the live set, so later adds or sets on this object show
        // through it. NON_EMPTY leaves the property out of the JSON when there are no recipients.
        return Collections.unmodifiableCollection(m_recipients);
    }

    /**
     * Returns an unmodifiable list with report formats.
     *
     * @return list with report formats
     */
    @JsonProperty("reportFormats")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<RptOutputFormat> getReportFormats() {
        return Collections.unmodifiableCollection(m_reportFormats);
    }

    /**
     * Returns the local report location.
     *
     * @return the report location or <code>null</code>
     */
    @JsonProperty("localReportLocation")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public URL getLocalReportLocation() {
        // May be null, in which case NON_NULL leaves the property out of the JSON.
        return m_reportLocation;
    }
}

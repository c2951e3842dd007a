package com.talbetia.enterprise.client.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * This class aggregates both, the email addresses to which job notifications
 * should be sent to, as well as report file(s) that the server should create
 * (and update) automatically. If there is no report file specified, no file
 * is written out (although it may still be part of the e-mail).
 */
public class NotificationSettings implements Externalizable, Cloneable {
    static final long serialVersionUID = -4667263701736949473L;

    /**
     * Matches "{date}" or "{date:FORMAT}" in any letter case. Group 2 holds FORMAT and is empty
     * for "{date}" and "{date:}".
     */
    private static final Pattern DATE_PATTERN = Pattern.compile(
            "(\\{date:?([^}]*)\\})", Pattern.CASE_INSENSITIVE);

    /**
     * Joins lists in the serialized form. An entry that itself contains ", " comes back as several
     * entries after readExternal.
     */
    private static final String SEPARATOR = ", ";

    private String[] m_emails;

    private String[] m_reportFormats;

    private URL m_reportLocation;

    /**
     * No-arg constructor for reflection and de-serialization.
     */
    public NotificationSettings() {
        this.m_emails = new String[0];
        this.m_reportFormats = new String[0];
        this.m_reportLocation = null;
    }

    /**
     * Sets the e-mails and no report formats/locations.
     *
     * @param emails e-mail addresses
     */
    public NotificationSettings(final String[] emails) {
        this(emails, (String[])null, (URL)null);
    }

    /**
     * Creates a new object's instance with values copied from the arguments.
     *
     * @param emails
     * @param reportFormats
     * @param reportLocation
     */
    @JsonCreator
    public NotificationSettings(
            @JsonProperty("emails") final String[] emails,
            @JsonProperty("reportFormats") final String[] reportFormats,
            @JsonProperty("reportLocation") final URL reportLocation) {

        // Arrays are copied, so later changes by the caller have no effect. Null becomes an empty
        // array, so length checks never see null.
        this.m_emails = emails != null ? emails.clone() : new String[0];
        this.m_reportFormats =
                reportFormats != null ? reportFormats.clone() : new String[0];
        // Goes through the setter so a non-file URL is rejected here too, including when Jackson
        // creates the object.
        setReportLocation(reportLocation);
    }

    /**
     * Same as the constructor with string typed arguments.
     *
     * @param emails e-mail addresses
     * @param reportFormats desired report file formats
     * @param reportLocation report file location
     */
    public NotificationSettings(final String[] emails,
            final RptOutputFormat[] reportFormats, final URL reportLocation) {

        this.m_emails = emails != null ? emails.clone() : new String[0];
        // Formats are kept as extension strings, the same form the string-typed constructor takes.
        setReportFormats(reportFormats);
        setReportLocation(reportLocation);

    }

    /**
     * De-Serialize/read object.
     *
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        int version = in.readInt();
        // This is the number that writeExternal puts first. Any smaller value is refused.
        if (version < 20120628) {
            throw new IOException("Unknown version number: " + version);
        }
        String emails = in.readUTF();
        // Blank input needs its own branch because "".split(SEPARATOR) yields one empty element,
        // not an empty array.
        if (emails.trim().isEmpty()) {
            m_emails = new String[0];
        } else {
            m_emails = emails.split(SEPARATOR);
        }
        String formats = in.readUTF();
        if (formats.trim().isEmpty()) {
            m_reportFormats = new String[0];
        } else {
            m_reportFormats = formats.split(SEPARATOR);
        }
        String reportLocation = in.readUTF();
        // An empty string stands for a null location, matching what writeExternal writes.
        if (reportLocation.isEmpty()) {
            m_reportLocation = null;
        } else {
            m_reportLocation = new URL(reportLocation);
        }
    }

    /**
     * Serialize/write object.
     *
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(20120628);
        // An empty array joins to "", which readExternal turns back into an empty array.
        out.writeUTF(StringUtils.join(m_emails, SEPARATOR));
        out.writeUTF(StringUtils.join(m_reportFormats, SEPARATOR));
        out.writeUTF(m_reportLocation != null ? m_reportLocation.toString() : "");
    }

    /**
     * @return the emails
     */
    @JsonProperty("emails")
    public String[] getEmails() {
        // Returns a copy, so callers cannot alter the stored addresses.
        return this.m_emails.clone();
    }

    /**
     * @param emails the emails to set
     */
    public void setEmails(final String... emails) {
        if (emails == null) {
            this.m_emails = new String[0];
        } else {
            this.m_emails =  emails.clone();
        }
    }

    /**
     * Returns the desired report file output formats.
     *
     * @return the report file's formats
     */
    @JsonProperty("reportFormats")
    public String[] getReportFormats() {
        return this.m_reportFormats.clone();
    }

    public void setReportFormats(final RptOutputFormat... reportFormats) {
        if (reportFormats != null) {
            m_reportFormats = new String[reportFormats.length];
            for (int i = 0; i < reportFormats.length; i++) {
                // Each format is stored as its extension. A null element throws
                // NullPointerException.
                m_reportFormats[i] = reportFormats[i].getExtension();
            }
        } else {
            m_reportFormats = new String[0];
        }
    }

    /**
     * @return whether e-mail addresses are specified.
     */
    public boolean hasEmails() {
        if (m_emails.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return whether report files would be updated.
     */
    public boolean hasReportFileSettings() {
        // Report files need both a location and at least one format.
        if (m_reportLocation != null && m_reportFormats.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return clone of this object
     */
    @Override
    public NotificationSettings clone() {

        NotificationSettings settings = new NotificationSettings();
        settings.m_emails = this.m_emails;
        settings.m_reportFormats = this.m_reportFormats;
        settings.m_reportLocation = this.m_reportLocation;
        return settings;
    }

    /**
     * Creates a report file path for the desired output format and returns it.
     *
     * @param format the desired report format for next update
     * @return the report file, as configured in the e.g. the workflow for which
     *         the e-mail/report file settings are requested.
     * @throws UnsupportedEncodingException Thrown if conversion of the encoded
     *             component from the URL fails.
     * @throws IllegalStateException Thrown if this {@link NotificationSettings}
     *             does not hold a report location.
     * @see #hasReportFileSettings()
     */
    public Path getReportFile(final RptOutputFormat format)
            throws UnsupportedEncodingException {
        if (!hasReportFileSettings()) {
            throw new IllegalStateException("No report file configured");
        }
        return getReportFile(m_reportLocation, format);
    }

    private static Path getReportFile(final URL reportLocation,
            final RptOutputFormat format) throws UnsupportedEncodingException {

        // The URL path is percent-decoded as UTF-8 before placeholders are handled, so "%20"
        // becomes a space.
        String path = URLDecoder.decode(reportLocation.getPath().replace("+", "%2B"), "UTF-8");
        // Every "{ext}" is replaced. Without one, the extension is appended after a dot, e.g.
        // "/r/report" becomes "/r/report.<extension>".
        if (path.contains("{ext}")) {
            path = path.replace("{ext}", format.getExtension());
        } else {
            path += "." + format.getExtension();

        }
        // if date needs to be resolved
        Matcher matcher = DATE_PATTERN.matcher(path);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            SimpleDateFormat dateFormat;
            // An empty group 2 means "{date}" or "{date:}", which gets the default pattern.
            if (matcher.groupCount() > 1 && !matcher.group(2).isEmpty()) {
                // An invalid pattern throws IllegalArgumentException, which validatePath relies
                // on. Locale.US keeps month and day names independent of the default locale.
                dateFormat = new SimpleDateFormat(matcher.group(2), Locale.US);
            } else {
                // no format provided or dangling colon
                dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss",
                        Locale.US);
            }
            String date = dateFormat.format(new Date());
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(date));
        }
        matcher.appendTail(resolved);
        path = resolved.toString();

        // The resulting file need not exist.
        return new File(path).toPath();
    }

    /**
     * Helper method to test whether the path in the argument can be converted
     * to a file. That is, it is a URL string with file protocol, URL decoding
     * does not fail and a dummy date replacement (e.g. {date}) can be
     * instantiated. The path does not need to point to an existing file.
     *
     * @param location the report file's URL
     * @return true if it can be parsed as a valid path
     */
    public static boolean validatePath(final String location) {
        try {
            URL url = new URL(location);
            // Only file URLs pass, the same rule setReportLocation enforces.
            if (!"file".equals(url.getProtocol())) {
                return false;
            }
            // A trial resolution with PDF surfaces decoding and date-pattern errors. The result is
            // discarded.
            getReportFile(url, RptOutputFormat.PDF);
            return true;
        } catch (IllegalArgumentException | MalformedURLException
                | UnsupportedEncodingException ex) {
            return false;
        }
    }

    /**
     * @return the reportLocation
     */
    @JsonProperty("reportLocation")
    public URL getReportLocation() {
        return this.m_reportLocation;
    }

    /**
     * @param reportLocation
     * @throws IllegalArgumentException Thrown if the protocol of the URL is
     *             not file.
     */
    public void setReportLocation(final URL reportLocation) {
        if (reportLocation != null && !"file".equals(reportLocation.getProtocol())) {
            throw new IllegalArgumentException(
                    "Report location must be a file URL");
        }
        this.m_reportLocation = reportLocation;
    }

    /**
     * This method checks whether an e-mail address can be interpreted as a URL
     * to a date-specific report file location.
     *
     * @param eMailSetting the String representation of an e-mail address
     * @return true if a report file path
     * @throws IllegalArgumentException if the pattern is invalid.
     */
    public static boolean isReportPath(final String eMailSetting) {
        if (eMailSetting.startsWith("file://")) {
            if (!NotificationSettings.validatePath(eMailSetting)) {
                throw new IllegalArgumentException(
                        "Invalid date pattern specified.");
            }
            return true;
        }
        return false;
    }

    /*
     * hash code and equals @formatter:off
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(m_emails);
        result = prime * result + Arrays.hashCode(m_reportFormats);
        // Only the URL path is hashed, consistent with equals, which compares paths only.
        result =
                prime * result + (m_reportLocation == null ? 0 : m_reportLocation.getPath().hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        NotificationSettings other = (NotificationSettings)obj;
        if (!Arrays.equals(m_emails, other.m_emails)) {
            return false;
        }
        if (!Arrays.equals(m_reportFormats, other.m_reportFormats)) {
            return false;
        }
        if (m_reportLocation == null) {
            if (other.m_reportLocation != null) {
                return false;
            }
        } else if (other.m_reportLocation == null) {
            return false;
        } else if (!m_reportLocation.getPath().equals(
                other.m_reportLocation.getPath())) {
            return false;
        }
        return true;
    }

    /*
     * toString  @formatter:on
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "NotificationSettings [emails=" + Arrays.toString(m_emails)
                + ", reportFormats=" + Arrays.toString(m_reportFormats)
                + ", reportLocation=" + m_reportLocation + "]";
    }
}

package com.talbetia.enterprise.client.api;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.knime.core.util.Version;
import org.knime.core.util.report.ReportingConstants;

/**
 * Contains information on what this server supports.
 */
public class ServerFeaturesResponse extends AbstractResponse implements ServerFeatures {

    private static final long serialVersionUID = 42L;
    /**
     * These initial values stay in place for every field that readExternal does not reach on an
     * older protocol version.
     */
    private boolean m_supportsExecution = true;
    private boolean m_supportsReportGeneration = true;
    private boolean m_supportsPermissionInheritance = false;
    private boolean m_supportsSnapshots = false;
    private boolean m_supportsConfigurableReportExtensions;
    private boolean m_supportsTrashBin = false;
    private int m_maximumNumberOfUsers;
    private boolean m_canHostMetanodeTemplates = true;
    private boolean m_canHostDataFiles = false;
    private boolean m_respondsRequests = false;
    private boolean m_canProvideJobInfo = false;
    private boolean m_supportsDefaultMountIDs = false;
    /**
     * Each instance gets its own array, because getStandardReportFormats builds a new one on every
     * call.
     */
    private String[] m_supportedReportFormats = getStandardReportFormats();
    private boolean m_supportsAdvancedScheduling = false;
    /**
     * 0.0.0 makes every version-gated default in ServerFeatures return false until a real version
     * is set or read. Streams before 20120928 also leave this value.
     */
    private Version m_serverVersion = new Version("0.0.0");

    /**
     * Constructor for class ServerFeaturesResponse.
     *
     * @see java.io.Serializable
     */
    public ServerFeaturesResponse() {
        super();
    }

    /**
     * Constructor for class ServerFeaturesResponse.
     *
     * @param requestVer version of request
     * @see java.io.Serializable
     */
    public ServerFeaturesResponse(final int requestVer) {
        super(requestVer);
    }

    /**
     * Writes this ServerFeaturesResponse object to the given {@link ObjectOutput} stream.
     *
     * @param out the {@link ObjectOutput} stream to write this ServerFeaturesResponse object to
     * @throws IOException if the stream can not be written to
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Always writes every field in the newest layout, and readExternal reads them in the same
        // order, stopping early for older protocol versions.
        super.writeExternal(out);
        out.writeBoolean(m_supportsExecution);
        out.writeBoolean(m_supportsReportGeneration);
        out.writeInt(m_maximumNumberOfUsers);
        out.writeBoolean(m_canHostMetanodeTemplates);
        out.writeBoolean(m_supportsConfigurableReportExtensions);
        out.writeBoolean(m_respondsRequests);
        out.writeBoolean(m_canHostDataFiles);
        out.writeUTF(m_serverVersion.toString());
        out.writeBoolean(m_canProvideJobInfo);
        out.writeBoolean(m_supportsPermissionInheritance);
        out.writeBoolean(m_supportsTrashBin);
        out.writeBoolean(m_supportsDefaultMountIDs);
        out.writeBoolean(m_supportsSnapshots);
        // The count comes first so the reader can size the array before reading one string per
        // format.
        out.writeInt(this.m_supportedReportFormats.length);
        for (String s : this.m_supportedReportFormats) {
            out.writeUTF(s);
        }
        // This is the last field and is read only for protocol 20151119 and newer, so new fields
        // must go after it.
        out.writeBoolean(m_supportsAdvancedScheduling);
    }

    /**
     * Fills the content of this ServerFeaturesResponse object with data from the given {@link ObjectInput} stream.
     *
     * @param in The {@link ObjectInput} stream where data with ServerFeaturesResponse object data is available
     * @throws IOException if the stream can not be read from
     * @throws ClassNotFoundException on wrong cast
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Streams from protocols before 20120817 are refused before any field of this class is
        // read.
        if (getServerProtocolVersion() < 20120817) {
            throw new IOException(
                    "Unable to deserialize " + ServerFeaturesResponse.class.getSimpleName() + ", unsupported version " + getServerProtocolVersion());
        }

        m_supportsExecution = in.readBoolean();
        m_supportsReportGeneration = in.readBoolean();
        m_maximumNumberOfUsers = in.readInt();
        m_canHostMetanodeTemplates = in.readBoolean();
        m_supportsConfigurableReportExtensions = in.readBoolean();

        // Streams before 20120928 end after the first five values, and the server version stays
        // 0.0.0.
        if (getServerProtocolVersion() < 20120928) {
            m_respondsRequests = false;
            m_canHostDataFiles = false;
            return;
        }

        m_respondsRequests = in.readBoolean();
        m_canHostDataFiles = in.readBoolean();
        m_serverVersion = new Version(in.readUTF());

        // Streams before 20130701 end after the server version, so job info keeps its false
        // default.
        if (getServerProtocolVersion() < 20130701) {
            return;
        }

        m_canProvideJobInfo = in.readBoolean();

        // Example: a stream from 20130701 up to 20131016 carries job info only, and the four flags
        // below keep their defaults.
        if (getServerProtocolVersion() < 20131017) {
            supportsDefaultMountIDs(false);
            return;
        }

        m_supportsPermissionInheritance = in.readBoolean();
        m_supportsTrashBin = in.readBoolean();
        m_supportsDefaultMountIDs = in.readBoolean();
        m_supportsSnapshots = in.readBoolean();

        // Before 20140804 no format list is sent, so the five standard formats are assumed.
        if (getServerProtocolVersion() < 20140804) {
            this.supportedReportFormats(getStandardReportFormats());
            return;
        }

        // The count and names are stored as read; the non-empty checks of
        // supportedReportFormats(String[]) do not run on this path.
        m_supportedReportFormats = new String[in.readInt()];
        for (int i = 0; i < m_supportedReportFormats.length; i++) {
            m_supportedReportFormats[i] = in.readUTF();
        }

        // Advanced scheduling exists only from 20151119; older streams leave it false.
        if (getServerProtocolVersion() >= 20151119) {
            m_supportsAdvancedScheduling = in.readBoolean();
        }
    }

    /**
     * Returns true if the current installation can execute workflow.
     *
     * @return true if execution is supported
     */
    @Override
    public boolean supportsExecution() {
        return m_supportsExecution;
    }

    /**
     * @param value indicating if the server supports execution
     */
    public void supportsExecution(final boolean value) {
        m_supportsExecution = value;
    }

    /**
     * Returns true if the current installation can generate reports using KNIME's reporting engine.
     *
     * @return true if report generation is supported
     */
    @Override
    public boolean supportsReportGeneration() {
        return m_supportsReportGeneration;
    }

    /**
     * @param value indicating if the server supports reporting
     */
    public void supportsReportGeneration(final boolean value) {
        m_supportsReportGeneration = value;
    }

    /**
     * Deprecated, whether the server responds to requests.
     *
     * @return the deserialized flag, {@code false} by default
     */
    @Deprecated
    @Override
    public boolean respondsToRequests() {
        return m_respondsRequests;
    }

    /**
     * Returns the maximum allowed number of users.
     *
     * @return The number of max allowed users
     */
    @Override
    public int maximumNumberOfUsers() {
        return m_maximumNumberOfUsers;
    }

    /**
     * @param count the maxmimum number of allowed users
     */
    public void maximumNumberOfUsers(final int count) {
        m_maximumNumberOfUsers = count;
    }

    /**
     * Returns true if the current installation can store metanode templates.
     *
     * @return true if metanode templates are supported
     */
    @Override
    public boolean canHostMetanodeTemplates() {
        return m_canHostMetanodeTemplates;
    }

    /**
     * @param value set true if the server can host metanode templates
     */
    public void canHostMetanodeTemplates(final boolean value) {
        m_canHostMetanodeTemplates = value;
    }

    /**
     * Returns true if the current installation can store data files.
     *
     * @return true if data files can be hosted
     */
    @Override
    public boolean canHostDataFiles() {
        return m_canHostDataFiles;
    }

    /**
     * @param value set true if the server can host data files
     */
    public void canHostDataFiles(final boolean value) {
        m_canHostDataFiles = value;
    }

    /**
     * Returns true if the current installation can provide information on the jobs handled by the server.
     *
     * @return true if job information can be provided
     */
    @Override
    public boolean canProvideJobInfo() {
        return m_canProvideJobInfo;
    }

    /**
     * @param value set true if the server can provide job information
     */
    public void canProvideJobInfo(final boolean value) {
        m_canProvideJobInfo = value;
    }

    /**
     * Returns true if the current installation supports configurable report extensions.
     *
     * @return true if configurable report extensions are supported
     */
    @Override
    public boolean supportsConfigurableReportExtensions() {
        return m_supportsConfigurableReportExtensions;
    }

    /**
     * @param value indicating whether the server supports configurable report extensions
     */
    public void supportsConfigurableReportExtensions(final boolean value) {
        m_supportsConfigurableReportExtensions = value;
    }

    /**
     * Returns the server version.
     *
     * @return the version of the server
     */
    @Override
    public Version serverVersion() {
        return m_serverVersion;
    }

    /**
     * @param version the version of the server
     */
    public void serverVersion(final Version version) {
        m_serverVersion = version;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code true}
     */
    @Override
    public boolean hasUserRightsManagement() {
        // Constant and never serialized: every instance reports user rights management.
        return true;
    }

    /**
     * Returns <code>true</code> if the server supports the inheritance of workflow permissions.
     *
     * @return whether permissions can be set to inheritance
     */
    @Override
    public boolean supportsPermissionInheritance() {
        return m_supportsPermissionInheritance;
    }

    /**
     * Set if permissions can be set to inheritance.
     *
     * @param value whether permissions can be set to inheritance
     */
    public void supportsPermissionInheritance(final boolean value) {
        m_supportsPermissionInheritance = value;
    }

    /**
     * Returns true if the current installation supports trash bin.
     *
     * @return true if trash bin is supported
     */
    @Override
    public boolean supportsTrashBin() {
        return m_supportsTrashBin;
    }

    /**
     * Set whether the current installation supports trash bin.
     *
     * @param value whether the server supports the trash bin
     */
    public void supportsTrashBin(final boolean value) {
        m_supportsTrashBin = value;
    }

    /**
     * Returns true if the current installation can provide the default mount points IDs supported when this mount point
     * is selected.
     *
     * @return true if the server can provide default mount points IDs
     */
    @Override
    public boolean supportsDefaultMountIDs() {
        return m_supportsDefaultMountIDs;
    }

    /**
     * Set whether the current installation can provide the default mount points IDs supported.
     *
     * @param supportsDefaultMountIDs whether is allowed
     */
    public void supportsDefaultMountIDs(final boolean supportsDefaultMountIDs) {
        m_supportsDefaultMountIDs = supportsDefaultMountIDs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsSnapshots() {
        return m_supportsSnapshots;
    }

    /**
     * Set whether the current server supports snapshots.
     *
     * @param value whether snapshots are supported
     */
    public void supportsSnapshots(final boolean value) {
        m_supportsSnapshots = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] supportedReportFormats() {
        // Returns a copy so callers cannot change the stored formats.
        return m_supportedReportFormats.clone();
    }

    /**
     * Set the formats that are supported by KNIME when exporting reports.
     *
     * @see #getStandardReportFormats()
     * @param formats an array with a nonzero length of report file extensions, e.g. "pdf" and "html".
     */
    public void supportedReportFormats(final String[] formats) {
        // A null or empty array is rejected, which keeps the interface's promise of a non-empty
        // list.
        if ((formats == null) || (formats.length < 1)) {
            throw new IllegalArgumentException("Report formats cannot be empty.");
        }

        for (String f : formats) {
            // Every entry must be a non-null, non-empty extension.
            if ((f == null) || (f.isEmpty())) {
                throw new IllegalArgumentException("Report format cannot be empty.");
            }
        }

        // Stores a copy so later changes to the caller's array have no effect.
        this.m_supportedReportFormats = formats.clone();
    }

    /**
     * Replaces the false default of ServerFeatures with the flag from the stream or the setter.
     */
    @Override
    public boolean supportsAdvancedScheduling() {
        return m_supportsAdvancedScheduling;
    }

    /**
     * Set whether the current server supports advanced scheduling.
     *
     * @param value true if advanced scheduling is supported
     */
    public void supportsAdvancedScheduling(final boolean value) {
        m_supportsAdvancedScheduling = value;
    }

    /**
     * @return a {@link String} array with all formats supported by KNIME reporting.
     */
    public static String[] getStandardReportFormats() {
        // Five formats in a fixed order: PDF, HTML, DOCX, XLSX, PPTX. A new array is built on each
        // call, so callers may modify it.
        final ReportingConstants.RptOutputFormat[] standardFormats =
            {ReportingConstants.RptOutputFormat.PDF, ReportingConstants.RptOutputFormat.HTML,
                    ReportingConstants.RptOutputFormat.DOCX, ReportingConstants.RptOutputFormat.XLSX,
                    ReportingConstants.RptOutputFormat.PPTX};

        // extract and return file extensions
        final String[] formats = new String[standardFormats.length];
        for (int i = 0; i < standardFormats.length; i++) {
            formats[i] = standardFormats[i].getExtension();
        }
        return formats;
    }

}

package com.talbetia.enterprise.client.api.jobactions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Represents a {@link JobDefaultActions}. Sends an e-mail after successful execution, failed execution or
 * inactivity discarding
 *
 * @see Action
 */
@JsonTypeName(value = "SendMail")
public final class SendMailAction extends Action implements Externalizable {

    /** Auto-generated svu */
    private static final long serialVersionUID = 1L;

    private boolean m_onSuccess;

    private boolean m_onFailure;

    private boolean m_onInactivityDiscard;

    private boolean m_appendNodeMessages;

    private final Set<InternetAddress> m_recipients = new HashSet<>();

    private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

    /**
     * Required for externalization
     */
    public SendMailAction() {

    }

    /**
     * This is the Jackson entry point. Unlike the builder path, it rejects a null or empty
     * recipient list and parses each string into an InternetAddress.
     */
    @JsonCreator
    private SendMailAction(@JsonProperty("onSuccess") final boolean onSuccess,
        @JsonProperty("onFailure") final boolean onFailure,
        @JsonProperty("onInactivityDiscard") final boolean onInactivityDiscard,
        @JsonProperty("appendNodeMessages") final boolean appendNodeMessages,
        @JsonProperty("recipients") final Collection<String> recipients,
        @JsonProperty("reportFormats") final Set<RptOutputFormat> reportFormats,
        @JsonProperty("customName") final String name) {
        super(name);
        if (recipients == null || recipients.isEmpty()) {
            throw new IllegalArgumentException("The recipients must not be null!");
        }
        m_onSuccess = onSuccess;
        m_onFailure = onFailure;
        m_onInactivityDiscard = onInactivityDiscard;
        m_appendNodeMessages = appendNodeMessages;
        for (String recipient : recipients) {
            try {
                // One string that InternetAddress cannot parse fails the whole construction. The
                // AddressException is kept as the cause of the IllegalArgumentException.
                m_recipients.add(new InternetAddress(recipient));
            } catch (AddressException e) {
                throw new IllegalArgumentException(
                    new StringBuilder("Recipient '").append(recipient).append("' is no valid address.").toString(), e);
            }
        }

        // A missing reportFormats property is treated as no formats rather than as an error.
        if (reportFormats != null) {
            m_reportFormats.addAll(reportFormats);
        }
    }

    @JsonIgnore
    private SendMailAction(final MailActionBuilder builder) {
        super(builder.m_customName);
        // An empty recipient set passes here, unlike in the JSON constructor.
        if (builder.m_recipients == null) {
            throw new IllegalArgumentException("The recipient must not be null!");
        }
        m_onFailure = builder.m_onFailure;
        m_onSuccess = builder.m_onSuccess;
        m_onInactivityDiscard = builder.m_onInactivityDiscard;
        // Elements are copied into this instance's sets before reset clears the builder's sets.
        // Reversing the two steps would leave the action without recipients and formats.
        m_recipients.addAll(builder.m_recipients);
        m_reportFormats.addAll(builder.m_reportFormats);
        m_appendNodeMessages = builder.m_appendNodeMessages;
        // After build the builder is back to its defaults except for the custom name. reset leaves
        // the name untouched, so the next build reuses it.
        builder.reset();
    }

    /**
     * Getter for serialization
     *
     * @return <code>true</code> if an e-mail should be sent after successful execution
     */
    @JsonProperty("onSuccess")
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /**
     * Getter for serialization
     *
     * @return <code>true</code> if an e-mail should be sent after failed execution
     */
    @JsonProperty("onFailure")
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * Getter for serialization
     *
     * @return <code>true</code> if an e-mail should be sent after inactivity discard
     */
    @JsonProperty("onInactivityDiscard")
    public boolean isOnInactivityDiscard() {
        return m_onInactivityDiscard;
    }

    /**
     * Getter for serialization
     *
     * @return <code>true</code> if the node messages should be appended
     */
    @JsonProperty("appendNodeMessages")
    public boolean isAppendNodeMessages() {
        return m_appendNodeMessages;
    }

    /**
     * Getter for serialization
     *
     * @return an {@link Collection} of recipients
     */
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    @JsonProperty("recipients")
    public Collection<InternetAddress> getRecipients() {
        // JSON writes each address through toString, and the JSON constructor parses that text
        // back.
        return m_recipients;
    }

    /**
     * Getter for serialization
     *
     * @return an {@link Collection} of {@link ReportingConstants.RptOutputFormat RptOutputFormats}
     */
    @JsonProperty("reportFormats")
    public Collection<RptOutputFormat> getReportFormats() {
        // Callers cannot add or remove formats through the returned view.
        return Collections.unmodifiableCollection(m_reportFormats);
    }

    /** Creates a new MailActionBuilder */
    public static MailActionBuilder builder() {
        return new MailActionBuilder();
    }

    /** Builder class for the {@link SendMailAction} */
    public static class MailActionBuilder {

        private boolean m_onSuccess;

        private boolean m_onFailure;

        private boolean m_onInactivityDiscard;

        private boolean m_appendNodeMessages;

        private final Set<InternetAddress> m_recipients = new HashSet<>();

        private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

        private String m_customName;

        private MailActionBuilder() {
        }

        /**
         * Whether the recipient should receive an e-mail on successful job execution
         *
         * @param onSuccess whether the recipient should receive an e-mail on success
         * @return a reference to this builder
         */
        public MailActionBuilder onSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
            return this;
        }

        /**
         * Whether the recipient should receive an e-mail on failed job execution
         *
         * @param onFailure whether the recipient should receive an e-mail on failure
         * @return a reference to this builder
         */
        public MailActionBuilder onFailure(final boolean onFailure) {
            m_onFailure = onFailure;
            return this;
        }

        /**
         * Whether the recipient should receive an e-mail on inactivity discard
         *
         * @param onInactivityDiscard whether the recipient should receive an e-mail on inactivity discard
         * @return a reference to this builder
         */
        public MailActionBuilder onInactivityDiscard(final boolean onInactivityDiscard) {
            m_onInactivityDiscard = onInactivityDiscard;
            return this;
        }

        /**
         * Whether workflow error messages should be appended
         *
         * @param appendNodeMessages <code>true</code> if node messages should be added to the e-mail body
         * @return a reference to this builder
         */
        public MailActionBuilder appendNodeMessages(final boolean appendNodeMessages) {
            m_appendNodeMessages = appendNodeMessages;
            return this;
        }

        /**
         * Adds an {@link InternetAddress} to the {@link Set} of recipients
         *
         * @param recipient the recipient address
         * @return a reference to this builder
         */
        public MailActionBuilder addRecipient(final InternetAddress recipient) {
            // Duplicates collapse because recipients are held in a set.
            m_recipients.add(recipient);
            return this;
        }

        /**
         * Sets the {@link Collection} of recipients
         *
         * @param recipients the recipient addresses
         * @return a reference to this builder
         */
        public MailActionBuilder setRecipients(final Collection<InternetAddress> recipients) {
            // This replaces rather than adds, so earlier addRecipient calls are discarded.
            m_recipients.clear();
            m_recipients.addAll(recipients);
            return this;
        }

        /**
         * Sets the report formats
         *
         * @param reportFormats a {@link Collection} of {@link ReportingConstants.RptOutputFormat RptOutputFormats}
         * @return a reference to this builder
         */
        public MailActionBuilder setReportFormats(final Collection<RptOutputFormat> reportFormats) {
            m_reportFormats.clear();
            m_reportFormats.addAll(reportFormats);
            return this;
        }

        /**
         * Adds an {@link ReportingConstants.RptOutputFormat RptOutputFormats}
         *
         * @param format the report format
         * @return a reference to this builder
         */
        public MailActionBuilder addReportFormats(final RptOutputFormat format) {
            m_reportFormats.add(format);
            return this;
        }

        /**
         * Sets the custom name of the action
         *
         * @param name the custom name
         * @return a reference to this builder
         */
        public MailActionBuilder customName(final String name) {
            m_customName = name;
            return this;
        }

        /**
         * Resets this builder
         */
        public void reset() {
            m_onSuccess = false;
            m_onFailure = false;
            m_appendNodeMessages = false;
            m_onInactivityDiscard = false;
            m_recipients.clear();
            m_reportFormats.clear();
        }

        /**
         * Creates the {@link SendMailAction} instance from this builder
         *
         * @return a new {@link SendMailAction} instance
         */
        public SendMailAction build() {
            return new SendMailAction(this);
        }
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Field order here is the wire format. readExternal must read the same fields in the same
        // order, with recipients before formats and each list preceded by its size.
        super.write(out, 20190307);
        out.writeBoolean(m_onSuccess);
        out.writeBoolean(m_onFailure);
        out.writeBoolean(m_onInactivityDiscard);
        out.writeBoolean(m_appendNodeMessages);
        out.writeInt(m_recipients.size());
        for (InternetAddress recipient : m_recipients) {
            // Only the bare address is written, so any personal-name part is lost on
            // externalization, while the JSON form keeps the toString text.
            out.writeUTF(recipient.getAddress());
        }
        out.writeInt(m_reportFormats.size());
        for (RptOutputFormat format : m_reportFormats) {
            out.writeUTF(format.toString());
        }
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.read(in);
        m_onSuccess = in.readBoolean();
        m_onFailure = in.readBoolean();
        m_onInactivityDiscard = in.readBoolean();
        m_appendNodeMessages = in.readBoolean();
        int size = in.readInt();
        // readExternal may only throw IOException or ClassNotFoundException, so a stored address
        // that no longer parses is wrapped in IOException.
        try {
            for (int i = 0; i < size; i++) {
                m_recipients.add(new InternetAddress(in.readUTF()));
            }
        } catch (AddressException e) {
            throw new IOException(e);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Names are upper-cased before valueOf. A name that matches no constant ignoring case
            // throws IllegalArgumentException.
            m_reportFormats.add(RptOutputFormat.valueOf(in.readUTF().toUpperCase()));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SendMailAction)) {
            return false;
        }

        SendMailAction other = (SendMailAction)obj;
        // This compares the same fields that hashCode combines, so keep both in step when adding
        // fields.
        if (!m_reportFormats.equals(other.m_reportFormats) || m_onFailure != other.m_onFailure
            || m_onSuccess != other.m_onSuccess || m_onInactivityDiscard != other.m_onInactivityDiscard
            || m_appendNodeMessages != other.m_appendNodeMessages || !m_recipients.equals(other.m_recipients)
            || !super.equals(obj)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 13;
        int result = 1;
        // Booleans contribute 1 or 0 and are then multiplied by 13 once per later step. onSuccess
        // alone therefore adds 13^6 = 4,826,809 to the result.
        result = prime * result + (m_onSuccess ? 1 : 0);
        result = prime * result + (m_onFailure ? 1 : 0);
        result = prime * result + (m_onInactivityDiscard ? 1 : 0);
        result = prime * result + (m_appendNodeMessages ? 1 : 0);
        result = prime * result + m_recipients.hashCode();
        result = prime * result + m_reportFormats.hashCode();
        result = prime * result + super.hashCode();
        return result;
    }

}

package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Action for sending emails.
 *
 */
@JsonPropertyOrder({ "type", "customName", "onSuccess", "onFailure", "onInactivityDiscard", "appendNodeMessages", "recipients",
    "reportFormats" })
@JsonTypeName("SendMail")
@Schema(title="SendMail", description="Action for sending emails.", requiredProperties="recipients")
public class SendMailAction extends Action {

    /**
     * Builder for creating and initializing instances of this class.
     *
     */
    public static class MailActionBuilder {
        /**
         * Recipients and report formats are sets, so adding the same address or format twice keeps
         * one entry. Insertion order is not kept.
         */
        private boolean m_onSuccess;

        private boolean m_onFailure;

        private boolean m_onInactivityDiscard;

        private boolean m_appendNodeMessages;

        /**
         * Recipients are stored as address strings. They are parsed into InternetAddress objects
         * only when getRecipients is called.
         */
        private final Set<String> m_recipient = new HashSet<>();

        private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

        private String m_customName;

        /**
         * Constructor.
         */
        private MailActionBuilder() {
        }

        /**
         * Copies the template's values into this builder's own sets. Later edits to the builder
         * leave the template unchanged.
         */
        private MailActionBuilder(final SendMailAction template) {
            m_onSuccess = template.isOnSuccess();
            m_onFailure = template.isOnFailure();
            m_onInactivityDiscard = template.isOnInactivityDiscard();
            m_appendNodeMessages = template.isAppendNodeMessages();
            m_recipient.addAll(template.getRecipientsAsString());
            m_reportFormats.addAll(template.getReportFormats());
            m_customName = template.getCustomName();
        }

        /**
         * @param onSuccess <code>true</code> if send mail on success
         * @return this builder
         */
        public @NonNull MailActionBuilder onSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
            return this;
        }

        /**
         * @param onFailure <code>true</code> if send mail on failure
         * @return this builder
         */
        public @NonNull MailActionBuilder onFailure(final boolean onFailure) {
            m_onFailure = onFailure;
            return this;
        }

        /**
         * @param onInactivityDiscard <code>true</code> if mail should be sent when a job is discarded due to
         *        inactivity.
         * @return this builder
         */
        public @NonNull MailActionBuilder onInactivityDiscard(final boolean onInactivityDiscard) {
            m_onInactivityDiscard = onInactivityDiscard;
            return this;
        }

        /**
         *
         * @param appendNodeMessages {@code true} if the node messages should be part of the email.
         * @return this builder
         */
        public @NonNull MailActionBuilder appendNodeMessages(final boolean appendNodeMessages) {
            m_appendNodeMessages = appendNodeMessages;
            return this;
        }

        /**
         * @param recipients the internet addresses replacing the current recipient list
         * @return this builder
         */
        public @NonNull MailActionBuilder setRecipients(final Collection<InternetAddress> recipients) {
            // This replaces the recipient list rather than merging into it. Each address is stored
            // in its toString form and parsed again by getRecipients.
            m_recipient.clear();
            m_recipient.addAll(recipients.stream().map(InternetAddress::toString).collect(Collectors.toList()));
            return this;
        }

        /**
         * @param recipient the internet address of the mail recipient to add to the recipient list
         * @return this builder
         */
        public @NonNull MailActionBuilder addRecipient(final InternetAddress recipient) {
            m_recipient.add(recipient.toString());
            return this;
        }

        /**
         * @param recipient the address of the mail recipient to add to the recipient list
         * @return this builder
         */
        public @NonNull MailActionBuilder addRecipient(final String recipient) {
            // The string is not checked here. An invalid address only fails later, when
            // getRecipients throws IllegalArgumentException.
            m_recipient.add(recipient);
            return this;
        }

        /**
         *
         * @param reportFormats The report formats to be used.
         * @return this builder
         */
        public @NonNull MailActionBuilder setReportFormats(final Collection<RptOutputFormat> reportFormats) {
            m_reportFormats.clear();
            m_reportFormats.addAll(reportFormats);
            return this;
        }

        /**
         *
         * @param format the report format to be added
         * @return this builder
         */
        public @NonNull MailActionBuilder addReportFormats(final RptOutputFormat format) {
            m_reportFormats.add(format);
            return this;
        }

        /**
         * Set a custom name for the action
         * @param name the custom name
         * @return this builder
         */
        public @NonNull MailActionBuilder customName(final String name) {
            m_customName = name;
            return this;
        }

        /**
         * Resets this builder to its default state.
         */
        public void reset() {
            // build calls this, so one builder yields one action and then starts again from
            // defaults.
            m_onSuccess = false;
            m_onFailure = false;
            m_appendNodeMessages = false;
            m_onInactivityDiscard = false;
            m_recipient.clear();
            m_reportFormats.clear();
            m_customName = null;
        }

        /**
         *
         * @return the newly created send mail action.
         */
        public @NonNull SendMailAction build() {
            return new SendMailAction(this);
        }
    }

    private final boolean m_onSuccess;

    private final boolean m_onFailure;

    private final boolean m_onInactivityDiscard;

    private final boolean m_appendNodeMessages;

    private final Set<String> m_recipients = new HashSet<>();

    private final Set<RptOutputFormat> m_reportFormats = new HashSet<>();

    // Parameters are bound to the JSON properties named in the annotations. Missing booleans
    // become false, a missing reportFormats becomes empty, and missing recipients are rejected.
    private SendMailAction(@JsonProperty("onSuccess") final boolean onSuccess,
        @JsonProperty("onFailure") final boolean onFailure,
        @JsonProperty("onInactivityDiscard") final boolean onInactivityDiscard,
        @JsonProperty("appendNodeMessages") final boolean appendNodeMessages,
        @JsonProperty("recipients") final Set<String> recipients,
        @JsonProperty("reportFormats") final Set<RptOutputFormat> reportFormats,
        @JsonProperty("customName") final String name) {
        super(name);
        // An empty recipient set is accepted; only null is rejected.
        if (recipients == null) {
            throw new IllegalArgumentException("The recipient must not be null!");
        }
        m_onSuccess = onSuccess;
        m_onFailure = onFailure;
        m_onInactivityDiscard = onInactivityDiscard;
        m_appendNodeMessages = appendNodeMessages;
        m_recipients.addAll(recipients);
        if (reportFormats != null) {
            m_reportFormats.addAll(reportFormats);
        }
    }

    // Copies the builder's sets and then resets the builder, so reusing the builder cannot change
    // this action.
    private SendMailAction(final MailActionBuilder builder) {
        super(builder.m_customName);
        if (builder.m_recipient == null) {
            throw new IllegalArgumentException("The recipient must not be null!");
        }
        m_onFailure = builder.m_onFailure;
        m_onSuccess = builder.m_onSuccess;
        m_onInactivityDiscard = builder.m_onInactivityDiscard;
        m_recipients.addAll(builder.m_recipient);
        m_reportFormats.addAll(builder.m_reportFormats);
        m_appendNodeMessages = builder.m_appendNodeMessages;
        builder.reset();
    }

    /**
     * @return true if a mail should be sent after successful execution
     */
    @JsonProperty("onSuccess")
    @Schema(description="If the mail should be sent after a successful execution.", example="true")
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /**
     * @return true if a mail should be sent after an unsuccessful execution
     */
    @JsonProperty("onFailure")
    @Schema(description="If the mail should be sent after an unsuccessful execution.", example="false")
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * @return true if a mail should be sent after an job has been discarded due to inactivity
     */
    @JsonProperty("onInactivityDiscard")
    @Schema(description="If the mail should be sent after a job has been discarded due to inactivity.", example="true")
    public boolean isOnInactivityDiscard() {
        return m_onInactivityDiscard;
    }

    /**
     *
     * @return {@code true} if the node messages should be appended to the mail
     */
    @Schema(description="If the mail should contain the node messages.", example="true")
    @JsonProperty("appendNodeMessages")
    public boolean isAppendNodeMessages() {
        return m_appendNodeMessages;
    }

    /**
     * @return the recipients
     */
    public Set<InternetAddress> getRecipients() {
        Set<InternetAddress> recipients = new HashSet<>();
        for (String recipient : m_recipients) {
            try {
                recipients.add(new InternetAddress(recipient));
            } catch (AddressException e) {
                throw new IllegalArgumentException("Recipient '" + recipient + "' is no valid address.", e);
            }
        }
        return recipients;
    }

    /**
     * @return the recipients
     */
    @JsonProperty("recipients")
    @JsonSerialize(contentUsing = ToStringSerializer.class)
    @ArraySchema(arraySchema=@Schema(description="the recipients of the mail"),
            schema=@Schema(type="string", example="user@mail.de"))
    public @NonNull Set<String> getRecipientsAsString() {
        // This is a read-only view of the internal set. Each element is written to JSON as its
        // string.
        return Collections.unmodifiableSet(m_recipients);
    }

    /**
     * @return the reportFormat
     */
    @JsonProperty("reportFormats")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @ArraySchema(arraySchema=@Schema(
            description="The format of the report that shall be attached to the mail in case the workflow has a report;"
                + " if empty no report will be generated."),
            schema=@Schema(example="PDF"))
    public Collection<RptOutputFormat> getReportFormats() {
        // An empty collection is left out of the JSON. The constructor reads that absence back as
        // empty, so a round trip keeps the value.
        return Collections.unmodifiableCollection(m_reportFormats);
    }

    // A fresh builder has every flag false, no recipients and no report formats.
    public static @NonNull MailActionBuilder builder () {
        return new MailActionBuilder();
    }

    /**
     *
     * @return a mail action builder based on the existing send mail action.
     */
    public static @NonNull MailActionBuilder builder (final SendMailAction template) {
        return new MailActionBuilder(template);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Includes the base class hash, so the custom name and other inherited state take part.
        return Objects.hash(super.hashCode(), m_onSuccess, m_onFailure, m_onInactivityDiscard, m_recipients,
            m_reportFormats, m_appendNodeMessages);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final @Nullable Object obj) {
        // Requires the exact same class, so an instance of a subclass never equals a
        // SendMailAction.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        SendMailAction other = (SendMailAction)obj;
        // Collections are compared by their elements, not by iteration order.
        if (!super.equals(obj) || m_onSuccess != other.m_onSuccess || m_onFailure != other.m_onFailure
            || m_appendNodeMessages != other.m_appendNodeMessages || m_onInactivityDiscard != other.m_onInactivityDiscard
            || !CollectionUtils.isEqualCollection(m_reportFormats, other.m_reportFormats)
            || !CollectionUtils.isEqualCollection(m_recipients, other.m_recipients)) {
            return false;
        }
        return true;
    }
}

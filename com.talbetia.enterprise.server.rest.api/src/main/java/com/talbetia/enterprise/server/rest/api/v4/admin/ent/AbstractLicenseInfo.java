/*
 * Holds the license fields shared by license descriptions and writes them out as a Mason object
 * through Jackson. Instances come from one of two paths: a subclass builder collects values
 * through chained setters and hands itself to the protected builder constructor, or Jackson calls
 * the protected JSON constructor with the license type and then fills the remaining fields through
 * the private annotated setters. The builder constructor takes the builder's list and map objects
 * directly, so the builder's reset gives it fresh collections before it is used again. Getters
 * hand out read-only views over the live collections.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.ent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Basic license information.
 */
@Schema(description = "KNIME Server license information.")
public abstract class AbstractLicenseInfo extends MasonObject {

    /**
     * Fixed at construction on both paths; the JSON path gets it from the creator argument rather
     * than from a setter.
     */
    private final String m_licenseType;
    private LocalDate m_expirationDate;
    private String m_customer;
    private String m_company;
    /**
     * The reference is final, but on the JSON path the contents are filled after construction by
     * setAllowedUsers appending to it.
     */
    private final List<String> m_allowedUsers;
    private String m_comment;
    /**
     * Host identifier name to value; setHostIdentifiers merges into it during deserialization.
     */
    private final Map<String, String> m_hostIdentifiers;
    /**
     * Free-text notices; left out of the JSON output when empty.
     */
    private List<String> m_messages;

    /**
     * Builder for {@link AbstractLicenseInfo}.
     *
     * @param <T> the actual builder
     * @param <V> the target class
     */
    protected static abstract class AbstractLicenseInfoBuilder<T extends AbstractLicenseInfoBuilder<?, ?>, V extends AbstractLicenseInfo>
        extends MasonObjectBuilder<T, V> {

        /**
         * Plain fields, read directly by the AbstractLicenseInfo constructor, which keeps the same
         * collection objects rather than copying them.
         */
        String m_licenseType;
        LocalDate m_expirationDate;
        String m_customer;
        String m_company;
        List<String> m_allowedUsers;
        String m_comment;
        Map<String, String> m_hostIdentifiers;
        List<String> m_messages;

        /**
         * Creates a new builder.
         *
         * @param licenseType
         * @param expirationDate
         * @param company
         * @param customer
         */
        protected AbstractLicenseInfoBuilder(final String licenseType, final LocalDate expirationDate,
            final String company, final String customer) {
            // Collections start empty so allowedUsers, hostIdentifiers and addMessage never meet
            // null.
            m_allowedUsers = new ArrayList<>();
            m_hostIdentifiers = new HashMap<>();
            m_messages = new ArrayList<>(4);

            m_licenseType = licenseType;
            m_expirationDate = expirationDate;
            m_customer = customer;
            m_company = company;
        }

        /**
         * Sets the license type.
         *
         * @param type
         * @return current builder
         */
        public T licenseType(final String type) {
            m_licenseType = type;
            // Unchecked cast to the concrete builder type T, which lets chained calls keep
            // returning the subclass builder with its own methods; it holds as long as each
            // subclass names itself as T.
            return (T)this;
        }

        /**
         * Sets the expiration date.
         *
         * @param date
         * @return current builder
         */
        public T expirationDate(final LocalDate date) {
            m_expirationDate = date;
            return (T)this;
        }

        /**
         * Sets the customer.
         *
         * @param customer
         * @return current builder
         */
        public T customer(final String customer) {
            m_customer = customer;
            return (T)this;
        }

        /**
         * Sets the company.
         *
         * @param company
         * @return current builder
         */
        public T company(final String company) {
            m_company = company;
            return (T)this;
        }

        /**
         * Sets the collection of allowed users.
         *
         * @param users
         * @return current builder
         */
        public T allowedUsers(final Collection<String> users) {
            // Replaces rather than appends: calling allowedUsers(["a"]) and then
            // allowedUsers(["b"]) leaves only "b".
            m_allowedUsers.clear();
            m_allowedUsers.addAll(users);
            return (T)this;
        }

        /**
         * Sets a comment.
         *
         * @param comment
         * @return current builder
         */
        public T comment(final String comment) {
            // Null and "" both become null, so getComment yields an empty Optional and the comment
            // is left out of the JSON output.
            m_comment = StringUtils.isEmpty(comment) ? null : comment;
            return (T)this;
        }

        /**
         * Adds a host identifier.
         *
         * @param name
         * @param value
         * @return current builder
         */
        public T hostIdentifiers(final String name, final String value) {
            // A repeated name overwrites the earlier value.
            m_hostIdentifiers.put(name, value);
            return (T)this;
        }

        /**
         * Adds a message.
         *
         * @param message
         * @return current builder
         */
        public T addMessage(final String message) {
            // Appends; duplicates are kept in call order.
            m_messages.add(message);
            return (T)this;
        }

        @Override
        protected void reset() {
            // Gives the builder new collections instead of clearing the old ones, because an
            // instance built earlier still holds those old objects. License type, customer and
            // company keep their values.
            super.reset();
            m_allowedUsers = new ArrayList<>();
            m_comment = null;
            m_expirationDate = null;
            m_hostIdentifiers = new HashMap<>();
            m_messages = new ArrayList<>(4);
        }

        /**
         * Creates a new instance of this class.
         */
        @Override
        public abstract @NonNull V build();
    }

    /**
     * Adopts the builder's collections by reference, so any later addition through the same
     * builder would also show in this instance unless reset has swapped in new collections first.
     */
    protected AbstractLicenseInfo(final AbstractLicenseInfoBuilder<?, ?> builder) {
        super(builder);
        m_allowedUsers = builder.m_allowedUsers;
        m_comment = builder.m_comment;
        m_company = builder.m_company;
        m_customer = builder.m_customer;
        m_expirationDate = builder.m_expirationDate;
        m_hostIdentifiers = builder.m_hostIdentifiers;
        m_licenseType = builder.m_licenseType;
        m_messages = builder.m_messages;
    }

    // JSON properties ---------------------------------------------------------------------------------------------

    protected AbstractLicenseInfo(final NamespaceRegistry namespaces, final Map<String, Control> controls, final String licenseType) {
        // A null controls map from the JSON input is replaced by an empty map before it reaches
        // MasonObject.
        super(namespaces, controls != null ? controls : Collections.emptyMap());
        m_licenseType = licenseType;
        // These empty collections are what the private setters add into.
        m_allowedUsers = new ArrayList<>();
        m_hostIdentifiers = new HashMap<>();
        m_messages = new ArrayList<>(4);
    }

    /**
     * Jackson calls these private setters by property name after the JSON constructor has run;
     * each only assigns or adds, so properties absent from the input leave the field null or
     * empty.
     */
    @SuppressWarnings("unused")
    @JsonProperty("expirationDate")
    private void setExpirationDate(final LocalDate expirationDate) {
        m_expirationDate = expirationDate;
    }

    @SuppressWarnings("unused")
    @JsonProperty("customer")
    private void setCustomer(final String customer) {
        m_customer = customer;
    }

    @SuppressWarnings("unused")
    @JsonProperty("company")
    private void setCompany(final String company) {
        m_company = company;
    }

    @SuppressWarnings("unused")
    @JsonProperty("allowedUsers")
    private void setAllowedUsers(final Collection<String> users) {
        // Appends to the list created in the constructor, whereas the builder's allowedUsers
        // replaces the contents.
        m_allowedUsers.addAll(users);
    }

    @SuppressWarnings("unused")
    @JsonProperty("comment")
    private void setComment(final String comment) {
        // Stores the value as given; an empty string is not turned into null here as it is in the
        // builder.
        m_comment = comment;
    }

    @SuppressWarnings("unused")
    @JsonProperty("hostIdentifiers")
    private void setHostIdentifiers(final Map<String, String> hostIdentifiers) {
        // Merges into the existing map; a duplicate key takes the incoming value.
        m_hostIdentifiers.putAll(hostIdentifiers);
    }

    @SuppressWarnings("unused")
    @JsonProperty("messages")
    private void setMessages(final Collection<String> messages) {
        m_messages.addAll(messages);
    }

    /**
     * @return the licenseType
     */
    @JsonProperty("licenseType")
    public String getLicenseType() {
        return m_licenseType;
    }

    /**
     * @return the allowed users
     */
    @JsonProperty("allowedUsers")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public List<String> getAllowedUsers() {
        // Read-only view over the live list, not a copy; NON_EMPTY leaves the property out when
        // the list is empty.
        return Collections.unmodifiableList(m_allowedUsers);
    }

    /**
     * @return the comment
     */
    @JsonProperty("comment")
    @JsonInclude(value = JsonInclude.Include.NON_ABSENT)
    public Optional<String> getComment() {
        // Wraps the nullable field; with NON_ABSENT the property is omitted when the Optional is
        // empty.
        return Optional.ofNullable(m_comment);
    }

    /**
     * @return the company
     */
    @JsonProperty("company")
    public String getCompany() {
        return m_company;
    }

    /**
     * @return the customer
     */
    @JsonProperty("customer")
    public String getCustomer() {
        return m_customer;
    }

    /**
     * @return the expirationDate
     */
    @JsonProperty("expirationDate")
    public LocalDate getExpirationDate() {
        return m_expirationDate;
    }

    /**
     * @return the host identifiers
     */
    @JsonProperty("hostIdentifiers")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Map<String, String> getHostIdentifiers() {
        // Read-only view over the live map; omitted from output when no identifiers were added.
        return Collections.unmodifiableMap(m_hostIdentifiers);
    }

    /**
     * @return the messages
     */
    @JsonProperty("messages")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public List<String> getMessages() {
        // Read-only view over the live list; omitted from output when no message was added.
        return Collections.unmodifiableList(m_messages);
    }

}

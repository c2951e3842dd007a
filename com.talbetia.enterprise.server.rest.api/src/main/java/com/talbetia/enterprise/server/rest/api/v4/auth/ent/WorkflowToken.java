/*
 * Holds one workflow access token as an immutable Mason object. Server code can assemble it
 * through WorkflowTokenBuilder, or Jackson can rebuild it from JSON through the @JsonCreator
 * constructor. Both paths fill the same seven final fields. The annotated getters write those
 * fields back under the same JSON property names the creator reads, so a serialized token
 * round-trips. Because of NON_NULL inclusion, any field left unset is left out of the output
 * rather than written as null. A builder comes from builder(), is filled with chained setters and
 * is used up by build(), which resets it afterwards.
 */
package com.talbetia.enterprise.server.rest.api.v4.auth.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Represents a token to access a workflow.
 *
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public final class WorkflowToken extends MasonObject {

    private final String m_tokenName;

    private final String m_token;

    private final String m_userName;

    private final String m_workflowPath;

    /**
     * Creation time; when set through the builder it is expressed in the JVM's default time zone
     * rather than the zone the timestamp was stored in.
     */
    private final ZonedDateTime m_created;

    private final UUID m_tokenId;

    private final String m_usageType;

    /**
     * Mutable staging area for a token; build() passes it to the private constructor, which copies
     * its values and then clears them, so the same builder instance can start a new token.
     */
    public static final class WorkflowTokenBuilder
            extends MasonObject.MasonObjectBuilder<WorkflowTokenBuilder, WorkflowToken> {

        String m_tokenName;

        String m_token;

        String m_userName;

        String m_workflowPath;

        ZonedDateTime m_created;

        UUID m_tokenId;

        String m_usageType;


        /**
         * Private so that builders are only created through WorkflowToken.builder().
         */
        private WorkflowTokenBuilder() {
        }

        public WorkflowTokenBuilder tokenName(final String tokenName) {
            m_tokenName = tokenName;
            return this;
        }

        public WorkflowTokenBuilder token(final String token) {
            m_token = token;
            return this;
        }

        public WorkflowTokenBuilder user(final String userName) {
            m_userName = userName;
            return this;
        }

        public WorkflowTokenBuilder workflow(final String workflowPath) {
            m_workflowPath = workflowPath;
            return this;
        }

        public WorkflowTokenBuilder created(final Timestamp timestamp) {
            // Converts the SQL timestamp to an instant and pins it to the JVM's default zone, so
            // the same stored instant shows a different offset on servers in different zones; a
            // null timestamp throws NullPointerException here.
            m_created = ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
            return this;
        }

        public WorkflowTokenBuilder tokenId(final UUID id) {
            m_tokenId = id;
            return this;
        }

        public WorkflowTokenBuilder usageType(final String usageType) {
            m_usageType = usageType;
            return this;
        }

        @Override
        public @NonNull WorkflowToken build() {
            // Each call produces a new token and empties the builder, so a second build() without
            // new setter calls yields a token whose token fields are all null.
            return new WorkflowToken(this);
        }

        @Override
        protected void reset() {
            // Clears the base builder state first, then every token field; called by the building
            // constructor once the values have been copied.
            super.reset();
            m_tokenName = null;
            m_token = null;
            m_userName = null;
            m_workflowPath = null;
            m_created = null;
            m_tokenId = null;
            m_usageType = null;
        }
    }

    /**
     * Create a new {@link WorkflowToken} instance during deserialization of the {@link WorkflowToken}.
     *
     * @param namespaces the namespace registry of the current application
     * @param controls the control data
     * @param tokenName the token name
     * @param token the token
     * @param workflow the path to the workflow
     * @param username the user's name
     * @param created the creation date
     * @param tokenId the token ID
     * @param usageType the usage type
     */
    @JsonCreator
    private WorkflowToken(@JacksonInject final NamespaceRegistry namespaces, @JsonProperty("@controls")
            final Map<String, Control> controls,
            @JsonProperty("tokenName")
            final String tokenName, @JsonProperty("token")
            final String token, @JsonProperty("workflowPath")
            final String workflow, @JsonProperty("userName")
            final String username, @JsonProperty("created")
            final ZonedDateTime created, @JsonProperty("tokenId")
            final UUID tokenId, @JsonProperty("usageType")
            final String usageType) {
        // Namespaces and controls go to the base class; the token fields are taken as given, so
        // properties missing from the JSON stay null and are omitted again on output.
        super(namespaces, controls);
        m_tokenName = tokenName;
        m_token = token;
        m_userName = username;
        m_workflowPath = workflow;
        m_created = created;
        m_tokenId = tokenId;
        m_usageType = usageType;
    }

    private WorkflowToken(final WorkflowTokenBuilder workflowTokenBuilder) {
        super(workflowTokenBuilder);
        m_tokenName = workflowTokenBuilder.m_tokenName;
        m_token = workflowTokenBuilder.m_token;
        m_userName = workflowTokenBuilder.m_userName;
        m_workflowPath = workflowTokenBuilder.m_workflowPath;
        m_created = workflowTokenBuilder.m_created;
        m_tokenId = workflowTokenBuilder.m_tokenId;
        m_usageType = workflowTokenBuilder.m_usageType;
        // Must come after the copies above; resetting first would leave the new token with null
        // fields.
        workflowTokenBuilder.reset();
    }

    /**
     * @return the token's name. Can be <b>null</b>
     */
    @JsonProperty(value = "tokenName")
    public String getTokenName() {
        return m_tokenName;
    }

    /**
     * @return the token
     */
    @JsonProperty(value = "token")
    public String getToken() {
        return m_token;
    }

    /**
     * @return the workflow path
     */
    @JsonProperty(value = "workflowPath")
    public String getWorkflowPath() {
        return m_workflowPath;
    }

    /**
     * @return the user's name who has access to the workflow
     */
    @JsonProperty(value = "userName")
    public String getUserName() {
        return m_userName;
    }

    /**
     * @return the creation date
     */
    @JsonProperty(value = "created")
    public ZonedDateTime getCreated() {
        return m_created;
    }

    /**
     * @return The token ID
     */
    @JsonProperty(value = "tokenId")
    public UUID getTokenId() {
        return m_tokenId;
    }

    /**
     * @return the usage type
     */
    @JsonProperty(value = "usageType")
    public String usageType() {
        // Has no get prefix, but the annotation still exposes it as usageType, matching the
        // creator parameter name so the value survives a round trip.
        return m_usageType;
    }

    public static WorkflowTokenBuilder builder() {
        return new WorkflowTokenBuilder();
    }
}

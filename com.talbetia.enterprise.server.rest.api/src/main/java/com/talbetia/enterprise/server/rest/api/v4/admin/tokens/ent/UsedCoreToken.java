/*
 * Immutable Mason entry recording how many core tokens one executor acquired and when, exposed as
 * executorId, tokens and acquiredAt. Instances come either from builder(...), which fixes all
 * three values up front, or from the Jackson creator, which also takes "@controls" and an injected
 * NamespaceRegistry. Only these three fields take part in equals and hashCode, so two entries with
 * different controls but the same fields are equal.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.tokens.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A core token acquired by an executor.
 */
public class UsedCoreToken extends MasonObject {
    
    /**
     * Not checked; it may be null, and hashCode and equals both handle null.
     */
    private final String m_executorId;
    /**
     * A plain int with no range check, so zero or negative counts pass through unchanged.
     */
    private final int m_tokens;
    /**
     * LocalDateTime carries no zone or offset, so the value is stored and serialized exactly as
     * supplied.
     */
    private final LocalDateTime m_acquiredAt;
    
    /**
     * Builder.
     */
    public static class Builder extends MasonObjectBuilder<Builder, UsedCoreToken> {
        
        /**
         * Final and set once in the constructor, so every build() from one builder yields equal
         * tokens and no reset is needed.
         */
        final String m_executorId;
        final int m_tokens;
        final LocalDateTime m_acquiredAt;

        /**
         * Package-private so outside code goes through builder(), which requires all three values.
         */
        Builder(final String executorId, final int tokens, final LocalDateTime acquiredAt) {
            this.m_executorId = executorId;
            this.m_tokens = tokens;
            this.m_acquiredAt = acquiredAt;
        }

        @Override
        public @NonNull UsedCoreToken build() {
            return new UsedCoreToken(this);
        }
        
    }
    
    /**
     * get the builder, passing all required information.
     *
     * @param executorId
     * @param tokens
     * @param acquiredAt
     * @return a new {@link Builder}
     */
    public static Builder builder(final String executorId, final int tokens, final LocalDateTime acquiredAt){
        return new Builder(executorId, tokens, acquiredAt);
    }
    
    
    /**
     * Private; it is reached only through Builder.build().
     */
    private UsedCoreToken(final Builder builder) {
        super(builder);
        this.m_executorId = builder.m_executorId;
        this.m_tokens = builder.m_tokens;
        this.m_acquiredAt = builder.m_acquiredAt;
    }
    
    /**
     * Re-create this object from the serialized JSON representation.
     *
     * @param namespaces namespaces used to seed the message
     * @param controls map of link relations to controls
     */
    @SuppressWarnings("unused")
    @JsonCreator
    private UsedCoreToken(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("executorId") final String executorId,
        @JsonProperty("tokens") final int tokens,
        @JsonProperty("acquiredAt") final LocalDateTime acquiredAt) {
        super(namespaces, controls);
        this.m_executorId = executorId;
        this.m_tokens = tokens;
        this.m_acquiredAt = acquiredAt;
    }

    /**
     * @return the id of the executor holding the token
     */
    @JsonProperty("executorId")
    public String getExecutorId() {
        return m_executorId;
    }

    /**
     * @return the acquired tokens
     */
    @JsonProperty("tokens")
    public int getTokens() {
        return m_tokens;
    }
    
    /**
     * @return the date/time at which these tokens where acquired.
     */
    @JsonProperty("acquiredAt")
    public LocalDateTime getAcquiredAt() {
        return m_acquiredAt;
    }
    
    @Override
    public int hashCode() {
        // Standard 31-based combination of the same fields equals compares. For example, with
        // acquiredAt and executorId both null and tokens 2: 31·1+0=31, then 31·31+0=961, then
        // 31·961+2=29793.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_acquiredAt == null) ? 0 : m_acquiredAt.hashCode());
        result = prime * result + ((m_executorId == null) ? 0 : m_executorId.hashCode());
        result = prime * result + m_tokens;
        return result;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UsedCoreToken other = (UsedCoreToken)obj;
        // Checks executor id, then count, then time, and returns false at the first mismatch;
        // Objects.equals on the int count autoboxes both sides and compares their values.
        if (!Objects.equals(m_executorId, other.m_executorId)) {
            return false;
        } else if (!Objects.equals(m_tokens, other.m_tokens)) {
            return false;
        } else if (!Objects.equals(m_acquiredAt, other.m_acquiredAt)) {
            return false;
        }
        return true;
    }
    
}

package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A MasonObject can hold an error.
 * 
 * 
 */
public final class Error {

    private final String m_id;

    private final String m_message;

    private final String m_code;

    private final List<String> m_messages;

    @JsonCreator
    Error(@JsonProperty("@id") final String id, @JsonProperty("@message") final String message, //
        @JsonProperty("@code") final String code, @JsonProperty("@messages") final List<String> messages) {
        m_id = id;
        m_message = message;
        m_code = code;
        m_messages = messages != null ? Collections.unmodifiableList(messages) : Collections.<String> emptyList();
    }

    /**
     * Wraps the builder's list as a read-only view. Because reset() then gives the builder a new
     * list rather than clearing the old one, later addMessage calls do not reach this error.
     */
    Error(final ErrorBuilder builder) {
        m_id = builder.m_id;
        m_message = builder.m_message;
        m_code = builder.m_code;
        m_messages = Collections.unmodifiableList(builder.m_messages);
        builder.reset();
    }

    /** @return this error's ID. */
    @JsonProperty("@id")
    public String getId() {
        return m_id;
    }

    /** @return the error's message. */
    @JsonProperty("@message")
    public String getMessage() {
        return m_message;
    }

    /** @return the error's code; may be null. */
    @JsonProperty("@code")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getCode() {
        return m_code;
    }

    /** @return the error's additional messages; never null. */
    @JsonProperty("@messages")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getMessages() {
        return m_messages;
    }

    /**
     * Provides a means to build an error.
     *
     * @param id the id of this error (must not be null).
     * @param message the error message (must not be null).
     *
     * @return an error builder.
     */
    public static ErrorBuilder builder(final String id, final String message) {
        return new ErrorBuilder(id, message);
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        // Equality and hashCode use only the id. Two errors with the same id but different
        // messages or codes are equal.
        if (!(obj instanceof Error)) {
            return false;
        }

        return Objects.equals(m_id, ((Error)obj).m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_id);
    }

    /**
     * A builder to create an error.
     *
     */
    public static class ErrorBuilder {

        private String m_message;

        private String m_id;

        private String m_code;

        private List<String> m_messages;

        ErrorBuilder(final String id, final String message) {
            // Id and message are checked once here. No other method can set them, so every built
            // error has both.
            if (id == null) {
                throw new IllegalArgumentException("Error ID must not be null");
            }
            if (message == null) {
                throw new IllegalArgumentException("Error message must not be null");
            }
            m_message = message;
            m_id = id;
            m_messages = new ArrayList<>();
        }

        /**
         * Sets the error's code.
         *
         * @param code the error code (may be <code>null</code>).
         *
         * @return the builder object
         */
        public ErrorBuilder code(final String code) {
            m_code = code;
            return this;
        }

        /**
         * Adds a message to the error.
         *
         * @param message the message to add
         * @return the builder object
         */
        public ErrorBuilder addMessage(final String message) {
            m_messages.add(message);
            return this;
        }

        /** Resets the builder. */
        public void reset() {
            // A new list is assigned instead of calling clear(). An error built earlier still
            // wraps the old list and must keep its messages.
            m_messages = new ArrayList<>();
            m_code = null;
        }

        /**
         * Builds the error.
         *
         * @return the error
         */
        public Error build() {
            return new Error(this);
        }
    }
}

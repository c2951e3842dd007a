package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A namespace entry in a Mason document.
 *
 */
public final class Namespace {

    /**
     * The IANA Namespace.
     */
    public static final Namespace IANA_NAMESPACE = new Namespace("", "");

    /**
     * Namespace prefix.
     */
    private String m_prefix;

    /**
     * Namespace name (i.e. the URL).
     */
    private final String m_name;

    /**
     * Jackson creator. The prefix stays null until MasonObject.setNamespaces assigns it from the
     * map key. toString, hashCode and equals dereference the prefix, so it must be set before any
     * of them is used.
     */
    @JsonCreator
    Namespace(@JsonProperty("name") final String name) {
        m_name = name;
    }

    /**
     * Creates a new namespace.
     *
     * @param prefix the namespace's prefix (must not be null)
     * @param name the namespace's name (must not be null)
     */
    public Namespace(final String prefix, final String name) {
        // No prefix is represented by the empty string, never null. toString relies on this and
        // then prints only the name.
        if (prefix == null) {
            throw new IllegalArgumentException("Namespace prefix must not be null, use empty string instead");
        }
        if (name == null) {
            throw new IllegalArgumentException("Namespace name must not be null");
        }
        m_prefix = prefix;
        m_name = name;
    }

    void setPrefix(final String prefix) {
        m_prefix = prefix;
    }

    /** @return this namespace's prefix. */
    @JsonIgnore
    public String getPrefix() {
        return m_prefix;
    }

    /** @return this namespace's name. */
    public String getName() {
        return m_name;
    }

    @Override
    public @NonNull String toString() {
        return (m_prefix.isEmpty() ? "" : m_prefix + ": ") + m_name;
    }

    @Override
    public int hashCode() {
        // Both name and prefix take part, so the same URL under two prefixes gives two distinct
        // namespaces.
        final int prime = 31;
        int result = 1;
        result = prime * result + m_name.hashCode();
        result = prime * result + m_prefix.hashCode();
        return result;
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Namespace other = (Namespace)obj;
        if (!m_name.equals(other.m_name) || !m_prefix.equals(other.m_prefix)) {
            return false;
        }
        return true;
    }
}

/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.CredentialsStore): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The credentials a workflow holds, by name in the order they were added.
 */
public class CredentialsStore {

    private final Map<String, Credentials> m_credentials = new LinkedHashMap<>();

    synchronized void put(final Credentials c) {
        m_credentials.put(c.getName(), c);
    }

    /** @return the names */
    public synchronized Collection<String> listNames() {
        return new ArrayList<>(m_credentials.keySet());
    }

    /**
     * @param name a name
     * @return the credentials of that name
     * @throws IllegalArgumentException if there are none of that name
     */
    public synchronized Credentials get(final String name) {
        final Credentials c = m_credentials.get(name);
        if (c == null) {
            throw new IllegalArgumentException("No credentials '" + name + "'");
        }
        return c;
    }

    /** @return all credentials */
    public synchronized List<Credentials> getCredentials() {
        return new ArrayList<>(m_credentials.values());
    }
}

/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.NodeID): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a node: the id of the workflow holding it and its index there, written "0:2:5".
 */
public final class NodeID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final NodeID m_prefix;

    private final int m_index;

    /** @param index the index of a root id */
    public NodeID(final int index) {
        this(null, index);
    }

    /** @param prefix the id of the holding workflow @param index the index in it */
    public NodeID(final NodeID prefix, final int index) {
        m_prefix = prefix;
        m_index = index;
    }

    /** @return the index in the holding workflow */
    public int getIndex() {
        return m_index;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        return o instanceof NodeID && ((NodeID)o).m_index == m_index && Objects.equals(((NodeID)o).m_prefix, m_prefix);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(m_prefix, m_index);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_prefix == null ? Integer.toString(m_index) : m_prefix + ":" + m_index;
    }
}

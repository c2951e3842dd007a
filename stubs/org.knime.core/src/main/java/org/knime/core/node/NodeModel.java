/*
 * Stand-in for the desktop analytics platform's node model base class
 * (org.knime.core.node.NodeModel): only the members this project calls.
 */
package org.knime.core.node;

import java.util.Properties;

import org.knime.core.node.dialog.ExternalNodeData;

/**
 * A node of the stand-in engine. This base kind computes nothing: it passes the value of the node it follows on.
 * Subclasses are the node kinds the engine knows (container input and output, quickforms, wizard pages).
 * Its settings are the node's <code>settings.xml</code>.
 */
public class NodeModel {

    private final Properties m_settings = new Properties();

    private ExternalNodeData m_output;

    /** @return the node's settings, read from and written to its settings.xml */
    public Properties getSettings() {
        return m_settings;
    }

    /**
     * Runs the node.
     *
     * @param input the value of the node it follows, null for the first node
     * @return the node's value
     * @throws Exception if the node fails; its message becomes the node's error message
     */
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        return input;
    }

    /**
     * Told the value of the node it follows whenever that changes (null when that node is reset).
     *
     * @param input the value of the node it follows, or null
     */
    public void configure(final ExternalNodeData input) {
    }

    /** @return the value of the last run, null if the node is not executed */
    public ExternalNodeData getOutput() {
        return m_output;
    }

    /** @param output the value of the last run, null on reset */
    public void setOutput(final ExternalNodeData output) {
        m_output = output;
    }
}

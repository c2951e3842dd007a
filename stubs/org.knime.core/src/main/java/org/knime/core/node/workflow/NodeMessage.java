/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.NodeMessage): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * The message a node shows: a type and a text.
 */
public final class NodeMessage {

    /** The message types. */
    public enum Type {
        /** no message */
        RESET,
        /** a warning */
        WARNING,
        /** an error */
        ERROR
    }

    /** No message. */
    public static final NodeMessage NONE = new NodeMessage(Type.RESET, "");

    private final Type m_type;

    private final String m_message;

    /** @param type the type @param message the text */
    public NodeMessage(final Type type, final String message) {
        m_type = type;
        m_message = message;
    }

    /** @return the type */
    public Type getMessageType() {
        return m_type;
    }

    /** @return the text */
    public String getMessage() {
        return m_message;
    }
}

package com.talbetia.enterprise.utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Immutable error message for a node.
 *  
 */
public class NodeMsg implements Externalizable, Comparable<NodeMsg> {

    private static final long serialVersionUID = 1L;

    /** Type of message.*/
    public enum MsgType { /**Reset*/RESET, /**Warning*/WARNING, /**Error*/ERROR };
    
    private String m_nodeName;
    private String m_message;
    private MsgType m_type;

    /** For externalizable.*/
    public NodeMsg() {

    }
    
    /**
     * @param nodeName name
     * @param messageType what type of message
     * @param message actual message
     */
    public NodeMsg(final String nodeName, final MsgType messageType,
            final String message) {
        this.m_nodeName = nodeName;
        this.m_message = message;
        this.m_type = messageType;
    }
    
    /** @return the node name */
    public String getNode() {
        return m_nodeName;
    }

    /** @return the actual message */
    public String getMessage() {
        return m_message;
    }

    /** @return the nature of the message (error or warning or reset) */
    public MsgType getMessageType() {
        return m_type;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Throws NullPointerException if m_type is null, for example on an instance made with the
        // no-argument constructor and never read.
        return m_nodeName + " - " + m_type.name() + ": " + m_message;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(final NodeMsg o) {
        // Errors sort before warnings, and messages of the same type order by message text. Node
        // name is ignored. RESET messages sort after errors and before warnings, and two RESET
        // messages compare as 0.
        if (o.m_type.equals(MsgType.ERROR)) {
            if (m_type.equals(MsgType.ERROR)) {
                return m_message.compareTo(o.m_message);
            } else {
                // This is not an error but o is, so this sorts after o.
                return 1;
            }
        } else if (o.m_type.equals(MsgType.WARNING)) {
            if (m_type.equals(MsgType.WARNING)) {
                return m_message.compareTo(o.m_message);
            } else {
                // o is a warning and this is an error or reset, so this sorts first.
                return -1;
            }
        } else if (m_type.equals(MsgType.ERROR)) {
            // o is a reset and this is an error, so this sorts first.
            return -1;
        } else if (m_type.equals(MsgType.WARNING)) {
            // o is a reset and this is a warning, so this sorts after o.
            return 1;
        } else {
            return 0;
        }
     
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal messages hash alike; null
        // fields count as 0.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((m_message == null) ? 0 : m_message.hashCode());
        result = prime * result
                + ((m_nodeName == null) ? 0 : m_nodeName.hashCode());
        result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
        return result;
    }

    
    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeMsg other = (NodeMsg)obj;
        if (m_message == null) {
            if (other.m_message != null)
                return false;
        } else if (!m_message.equals(other.m_message))
            return false;
        if (m_nodeName == null) {
            if (other.m_nodeName != null)
                return false;
        } else if (!m_nodeName.equals(other.m_nodeName))
            return false;
        if (m_type != other.m_type)
            return false;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
             ClassNotFoundException {
        // The version int must come first, matching writeExternal.
        int version = in.readInt();
       
        // Streams tagged with a lower version are rejected; equal or higher versions are read with
        // the current field layout.
        if (version < 20120329) {
            throw new IOException("Unsupported version: " + version);
        }
        
        // Field order must match writeExternal exactly: node name, message, then type.
        m_nodeName = ServerUtils.readStringCheckNull(in);
        m_message = ServerUtils.readStringCheckNull(in);
        m_type = (MsgType) in.readObject();
        
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        
        // Version tag checked by readExternal; raising it requires readExternal to still accept
        // what it reads.
        out.writeInt(20120329);
        ServerUtils.writeStringCheckNull(out, m_nodeName);
        ServerUtils.writeStringCheckNull(out, m_message);
        out.writeObject(m_type);
    }
    
}

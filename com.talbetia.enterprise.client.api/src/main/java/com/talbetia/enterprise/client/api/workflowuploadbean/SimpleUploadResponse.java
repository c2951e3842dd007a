package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * A {@link SimpleUploadResponse} for all related {@link Server2WorkflowUploadBeanRemote} methods.
 *
 */
public class SimpleUploadResponse extends AbstractResponse implements ICancelResponse,
        ICloseResponse, IFlushResponse, IOpenResponse, IWriteResponse
        {
    /**
     * One response class implements all five response interfaces, so every method of
     * Server2WorkflowUploadBeanRemote can return it.
     */
    private static final long serialVersionUID = 17L;

    private String m_command;
    /**
     * A response reports failure with no message unless the setters are called.
     */
    private boolean m_success = false;
    private Server2Message m_message = null;

    /**
     * Used for deserialization; m_command stays null until readExternal sets it.
     */
    public SimpleUploadResponse(){}


    /**@param requestVer client requests protocol version. See {@link AbstractResponse} for details.
     * @param command name of the command to echo back to the client. */
    public SimpleUploadResponse(final int requestVer, final String command) {
        super(requestVer);
        // A placeholder replaces null because writeUTF cannot write null and toString passes the
        // command to new StringBuilder.
        m_command = command == null? "<cmd not set>" : command;
    }

    /**
     * @param success whether the remote operation was successful or not. See {@link #success()}
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * @return See {@link ICancelResponse#success()}.
     * Whether the server reported success or not for the operation done on the server.
     */
    @Override
    public boolean success() {
        return m_success;
    }

    /**
     * @param msg the optional service  or error message send to the client.
     */
    public void setServerMessage(final Server2Message msg) {
       m_message = msg;
    }

    /**
     * @return See {@link ICancelResponse#getServerMessage()}. The server message.
     */
    @Override
    public Server2Message getServerMessage() {
        return m_message;
    }


    /**
     * @param in see {@link ObjectInput} for details
     * @throws ClassNotFoundException see {@link ClassNotFoundException} for details
     * @throws IOException see {@link IOException} for details
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Field order must match writeExternal exactly: command, success flag, then message (which
        // may be null).
        super.readExternal(in);
        m_command = in.readUTF();
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
    }

    /**
     * @param out see {@link ObjectOutput} for details
     * @throws IOException see {@link IOException} for details
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_command);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
    }


    /**
     * @return a readable string containing the command received and whether processing was
     * successful or not and the optional corresponding message from the server.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(m_command);
        // On success a missing message is left out. On failure it is shown as "<null>-message", so
        // a failure without a reason stays visible.
        if (m_success) {
            sb.append(" SUCCESS ");
            if (m_message != null) {
                sb.append(m_message.toString());
            }
        } else {
            sb.append(" FAILED ");
            if (m_message != null) {
                sb.append(m_message.toString());
            } else {
                sb.append("<null>-message");
            }
        }
        return sb.toString();
    }
}

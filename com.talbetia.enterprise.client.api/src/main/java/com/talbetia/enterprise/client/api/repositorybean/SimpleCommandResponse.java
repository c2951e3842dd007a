package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.IGoodbyeResponse;
import com.talbetia.enterprise.client.api.IWelcomeResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base response for simple commands consisting of 'success' with an optional {@link Server2Message} describing success/failure in more detail. In fact,
 * this is the standard impl used for most of the commands.
 * 
 * @see Server2RepositoryBeanRemote
 */
public class SimpleCommandResponse extends AbstractResponse implements IMkDirResponse, IDeleteReponse, IMoveResponse, IWelcomeResponse, ICopyResponse,
        IGoodbyeResponse {

    private static final long serialVersionUID = 17L;

    private String m_command;

    /**
     * The default is failure, so a response whose flag is never set reports FAILED.
     */
    private boolean m_success = false;

    private Server2Message m_message = null;

    /** Constructor for deserialization. */
    public SimpleCommandResponse() {
    }

    /**
     * Creates a new response copying the request version of the total request.
     * 
     * @param requestVersion version ID of the request this response belongs to
     * @param command id of the command/request (to allow for re-mapping the stream to the request)
     */
    public SimpleCommandResponse(final int requestVersion, final String command) {
        super(requestVersion);
        // Null is replaced because writeUTF throws on null and toString starts the builder from
        // this value.
        m_command = command == null ? "<cmd not set>" : command;
    }

    /**
     * Sets success flag.
     * 
     * @param success the success to set (or false where server message to provide error message)
     */
    public void setSuccess(final boolean success) {
        this.m_success = success;
    }

    /** {@inheritDoc} */
    @Override
    public boolean success() {
        return m_success;
    }

    /**
     * Sets a detailed {@link Server2Message} on success/failure.
     * 
     * @param msg response message from the server (optional, may also be null even if the cmd failed and no server side exception caused the failure).
     */
    public void setServerMessage(final Server2Message msg) {
        m_message = msg;
    }

    /** {@inheritDoc} */
    @Override
    public Server2Message getServerMessage() {
        return m_message;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The order must match writeExternal exactly: base fields, command, success flag, then the
        // message, which may be null.
        m_command = in.readUTF();
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_command);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Examples: "getServerInfo SUCCESS " when there is no message; a failure without a message
        // ends in "FAILED <null>-message".
        StringBuilder sb = new StringBuilder(m_command);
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

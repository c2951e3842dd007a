package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple <code>IServerResponse</code> that only reports the success of
 * {@link com.talbetia.enterprise.client.api.server.ServerAction}s of an Executor as well as possible feedback
 * <code>ServerMessage</code>s.
 *
 *
 * <p>
 * Theoretically such an <code>IServerResponse</code> might also be used for views and views only, but one should make
 * sure that it also honors the involved <code>IServerRequest</code>'s {@link RequestGranularity}.
 *
 * </p>
 *
 */
public class SimpleExecCmdResponse extends AbstractResponse
implements ICancelExecResponse, IDiscardResponse, IExecuteResponse, ILoadWorkflowResponse,
IReconnectResponse, IResetResponse, ISaveResponse {
    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #SimpleExecCmdResponse(int, String)} instead.
     */
    public SimpleExecCmdResponse() {

    }

    /**
     * Creates a response to a executor command.
     *
     * @param pRequestVer the <code>serialVersionUID</code> of the request object
     * @param pCommand The name or short description of the command that generates this response. This has no real
     * semantic impact on the client's functionality but allows the usability of an <code>toString()</code>
     * implementation based on it.
     */
    public SimpleExecCmdResponse(final int pRequestVer, final String pCommand) {
        super(pRequestVer);

        // Substituting a label keeps writeUTF and the StringBuilder in toString from throwing
        // NullPointerException on a null command.
        m_command = (pCommand == null ? "<cmd not set>" : pCommand);
    }

    /**
     * Mutator method to set the success status of this response to a simple boolean flag. The semantic of
     * this is naturally dependent on the IServer*Request this is a response for.
     *
     * @param pSuccess the new status
     */
    public void setSuccess(final boolean pSuccess) {
        m_success = pSuccess;
    }

    /**
     * {@inheritDoc}
     *
     * Here this is determined by a simple boolean flag that must be set beforehand by an executor request
     * handler.
     */
    @Override
    public boolean success() {
        // This returns only the stored flag. Its meaning depends on the request being answered.
        return m_success;
    }

    /**
     * Set the <code>ServerMessage</code> of this response -- which is the feedback from the server like &quot;action
     * has been forwarded to the JMS queue if the sender queue is set to asynchronous mode&quot; or &quot;uploaded file
     * in incompatible to the destiantion's format.&quot;
     *
     * @param pMsg the message to set
     */
    public void setServerMessage(final Server2Message pMsg) {
        m_message = pMsg;
    }

    /**
     * Get the <code>Server2Message</code> of this response object.
     *
     * @return the message of this response object or <code>null</code>, if none has been set.
     */
    @Override
    public Server2Message getServerMessage() {
        return m_message;
    }

    // private members
    private String m_command;
    /**
     * The response defaults to failure. A handler must call setSuccess(true) explicitly for
     * success() to report it.
     */
    private boolean m_success = false;
    private Server2Message m_message = null;

    /**
     * This differs from the requests' value. Changing it makes previously serialized responses
     * fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 635L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        super.readExternal(pIn);
        // Read order must mirror writeExternal: superclass fields, command, success flag, then
        // message.
        m_command = pIn.readUTF();
        m_success = pIn.readBoolean();
        // A null message is written and read back as null.
        m_message = (Server2Message)(pIn.readObject());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        super.writeExternal(pOut);
        // This throws NullPointerException on a default-constructed instance that has not been
        // deserialized, since m_command is still null there.
        pOut.writeUTF(m_command);
        pOut.writeBoolean(m_success);
        pOut.writeObject(m_message);
    }

    /* ########################################################
     * Basic object methods
     ############################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, a command "Save" with no message gives "Save SUCCESS " on success and "Save
        // FAILED <null>-message" on failure.
        StringBuilder sb = new StringBuilder(m_command);
        if(m_success) {
            sb.append(" SUCCESS ");
            if(m_message != null) {
                sb.append(m_message.toString());
            }
        }
        else {
            sb.append(" FAILED ");
            if(m_message != null) {
                sb.append(m_message.toString());
            }
            else {
                // The placeholder is used only on the failure branch. Success without a message
                // just ends with a trailing space.
                sb.append("<null>-message");
            }
        }
        return sb.toString();
    }
}

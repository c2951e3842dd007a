package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This request object is used to reconnect to a KNIME Flow on a Execution server. The communication protocol
 * expects only one expensive request to load the workflow and then unlimited reconnect requests afterward. It is up
 * to the application to decide if such requests do not fail how handle the result or the originating server
 * setting.
 *
 */
public class ReconnectRequest extends AbstractRequest {

    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #ReconnectRequest(ExecFlowID, IServerContext)} instead.
     */
    public ReconnectRequest() {

    }

    /**
     * Creates a new request to reconnect to a KNIME Flow on a Execution server.
     *
     * @param execID the ID of the execution to connect to -- must not be <code>null</code>.
     * @param serverContext the SDK's server context -- must not be null
     * @throws IllegalArgumentException if <var>execID</var> is null
     */
    public ReconnectRequest(final ExecFlowID execID, final IServerContext serverContext) {
        // Java requires the superclass call first, so the ID is validated only afterwards.
        super(serverContext);

        // This check backs the never-null promise of getFlowID for constructed instances.
        if(execID == null) {
            throw new IllegalArgumentException("ID of flow to connect to must not be null");
        }

        m_execID = execID;
    }

    /**
     * REtrieve the identifier of the flow provided by this request.
     *
     * @return the flow ID, which is never null
     */
    public ExecFlowID getFlowID() {
        // This returns the stored reference directly, with no copy.
        return m_execID;
    }

    // we just need a small amount of information to actually do something
    private ExecFlowID m_execID;


    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 17L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        super.readExternal(pIn);
        // No null check happens here, so getFlowID's never-null promise after deserialization
        // depends on what the writer sent.
        m_execID = (ExecFlowID)(pIn.readObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        super.writeExternal(pOut);
        // The ID is written as an object, so ExecFlowID itself must be serializable for this to
        // succeed.
        pOut.writeObject(m_execID);
    }

    /* ########################################################
     * Basic object methods
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // append(Object) prints "null" when no ID is set, as on an undeserialized default
        // instance.
        return new StringBuilder("Reconnect to flow: ").append(m_execID).toString();
    }

}

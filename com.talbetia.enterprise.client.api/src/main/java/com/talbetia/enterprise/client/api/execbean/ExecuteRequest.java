package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request to execute the loaded workflow on the execution server. The request has to be send on a connection
 * to an executor <br>
 * Remember that to connect to an executor, a prior request to a workflow repository and a positive
 * <code>LoadWorkflowResponse</code> is mandatory.
 *
 */
public class ExecuteRequest extends AbstractRequest {


    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #ExecuteRequest(IServerContext)} instead.
     */
    public ExecuteRequest() {

    }


    /**
     * Creates a new request to start executing the loaded workflow.
     *
     * @param serverContext the SDK's server context -- must not be null
     * @throws IllegalArgumentException if serverContext is null
     */
    public ExecuteRequest(final IServerContext serverContext) {
        // There are no extra fields. Which workflow runs is determined by the connection the
        // request is sent on.
        super(serverContext);
    }

    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 17L;

    /* ########################################################
     * Externalizable
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        // Only superclass fields are read. This must match writeExternal exactly, or the stream
        // falls out of step.
        super.readExternal(pIn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        // Write order must equal the read order in readExternal.
        super.writeExternal(pOut);
    }

    /* ########################################################
     * Basic object methods
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A fixed label, because the request has no state to show.
        return "Execute!";
    }


}

/*
 * Asks the server for its info string, carrying nothing beyond what AbstractRequest already holds.
 */
package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request for information about the server. The answer is a {@link ServerInfoResponse}.
 * 
 * @see Server2RepositoryBeanRemote
 */
public class ServerInfoRequest extends AbstractRequest {

    private static final long serialVersionUID = 17L;


    /**
     * The public no-argument constructor lets deserialization create the object before
     * readExternal fills it.
     */
    public ServerInfoRequest() {
        super();
    }

    public ServerInfoRequest(final IServerContext context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // No own fields, so the stream layout equals the superclass's; a new field must be read
        // here in the order writeExternal writes it.
        super.readExternal(in);
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Same text as the command id ServerInfoResponse passes to SimpleCommandResponse, whose
        // toString begins with it.
        return "getServerInfo";
    }

}

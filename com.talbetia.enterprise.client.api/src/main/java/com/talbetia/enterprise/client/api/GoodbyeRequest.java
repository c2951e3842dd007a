/*
 * A request that carries no data beyond what AbstractRequest holds; both serialization methods
 * only delegate to the superclass, so its serialized form is the superclass's, and toString
 * reports the inherited client IP address.
 */
package com.talbetia.enterprise.client.api;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GoodbyeRequest extends AbstractRequest {

    private static final long serialVersionUID = 77L;

    /** For de-serialization only. */
    public GoodbyeRequest() {
    }

    public GoodbyeRequest(final IServerContext serverContext) {
        super(serverContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // A field added to this class must be read here after the superclass data, in the same
        // order writeExternal writes it.
        super.readExternal(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Goodbye from " + getClientIPAddress();
    }

}

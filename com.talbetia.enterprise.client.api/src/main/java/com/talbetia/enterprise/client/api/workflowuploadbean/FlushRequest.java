package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

/**
 *
 * Request to flush any buffered data to the server.
 *
 */
public class FlushRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;


    /**
     * Public no-argument constructor, so deserialization can create the request before the
     * superclass state is read back.
     */
    public FlushRequest() {};

    /**@param serverContext see {@link IServerContext} for details */
    public FlushRequest(final IServerContext serverContext) {
        super(serverContext);
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return "Flush upload stream";
    }

}

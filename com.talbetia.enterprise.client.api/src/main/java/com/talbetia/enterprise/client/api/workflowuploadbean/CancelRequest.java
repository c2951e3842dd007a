package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

/**
 *
 * Request to cancel any ongoing upload.
 *
 */
public class CancelRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;


    /**
     * Public no-argument constructor, so deserialization can create the request before the
     * superclass state is read back.
     */
    public CancelRequest() {};

    /**@param serverContext see {@link IServerContext} for details */
    public CancelRequest(final IServerContext serverContext) {
        super(serverContext);
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return "Cancel upload";
    }

}

package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

/**
 * Request responsible for the retrieving the available copy resources
 * @see IGetAvailableWebResourcesResponse#getCopyResources()
 * 
 */
public class GetAvailableWebResourcesRequest extends AbstractRequest {

    /**
     * Changing this breaks deserialization between peers that hold different values.
     */
    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public GetAvailableWebResourcesRequest() {

    }

    /**
     * Creates a new request.
     * @param serverContext
     */
    public GetAvailableWebResourcesRequest(final IServerContext serverContext) {
        // This request has no payload of its own. Only the parent's state is serialized.
        super(serverContext);
    }
    
    @Override
    public String toString() {
        return "Get available web ressources request";
    }
}

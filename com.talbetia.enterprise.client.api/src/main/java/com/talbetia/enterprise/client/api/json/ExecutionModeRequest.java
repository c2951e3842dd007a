package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

/**
 * Requests the execution mode.
 * {@link ExecutionModeResponse}
 *
 */
public class ExecutionModeRequest extends AbstractRequest {

    /**
     * Peers holding a different value cannot deserialize each other's streams.
     */
    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public ExecutionModeRequest() {
    }
    
    /**
     * Creates a new request.
     *
     * @param serverContext
     */
    public ExecutionModeRequest(final IServerContext serverContext) {
        // This request adds no fields, so only the parent's externalized state is sent.
        super(serverContext);
    }
    
    @Override
    public String toString() {
        return "Execution mode request";
    }
}

package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.IServerContext;

/**
 * Request responsible for execution to the previous page of the next page
 * object with the given jsonValue (json blob).
 * 
 */
public class ResetToPreviousPageRequest extends JSONRequest {

    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public ResetToPreviousPageRequest() {

    }

    /**
     * Creates a new request.
     * @param jsonValue the json representation of the component to execute next
     * @param serverContext
     */
    public ResetToPreviousPageRequest(final String jsonValue,
            final IServerContext serverContext) {
        // The JSON value and server context are held by JSONRequest. No fields are added, so
        // toString prints this as a generic JSON request.
        super(jsonValue, serverContext);
    }

    // no custom implementation of toString() necessary
    
}

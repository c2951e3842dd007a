package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.IServerContext;

/**
 * Request responsible for the retrieving the current page
 * 
 */
public class GetCurrentPageRequest extends JSONRequest {

    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public GetCurrentPageRequest() {

    }

    /**
     * Creates a new request.
     * @param jsonValue
     * @param serverContext
     */
    public GetCurrentPageRequest(final String jsonValue,
            final IServerContext serverContext) {
        // The JSON value is held and serialized by JSONRequest. This type adds no fields and
        // prints as a generic JSON request.
        super(jsonValue, serverContext);
    }

    // no custom implementation of toString() necessary
}

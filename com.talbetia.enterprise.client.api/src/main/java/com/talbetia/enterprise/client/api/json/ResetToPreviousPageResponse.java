package com.talbetia.enterprise.client.api.json;

/**
 * Response transporting the result json blob of the next page execution after previous page request
 * The json blob is transported within the JSONResponse
 * 
 */
public class ResetToPreviousPageResponse extends JSONResponse implements
        IResetToPreviousPageResponse {

    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public ResetToPreviousPageResponse() {

    }

    /**
     * This type adds no fields. The result JSON, status and message come from JSONResponse.
     */
    public ResetToPreviousPageResponse(final int requestVer) {
        super(requestVer);
    }
}

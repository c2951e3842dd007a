package com.talbetia.enterprise.client.api.json;

/**
 * Response transporting the result json blob of the next page execution after next page request
 * The json blob is transported within the JSONResponse
 * 
 */
public class ExecuteToNextPageResponse extends JSONResponse implements
        IExecuteToNextPageResponse {

    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public ExecuteToNextPageResponse() {

    }

    /**
     * requestVer goes straight to the parent. The result JSON, status and message are all held by
     * JSONResponse.
     */
    public ExecuteToNextPageResponse(final int requestVer) {
        super(requestVer);
    }
}

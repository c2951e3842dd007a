package com.talbetia.enterprise.client.api.json;

/**
 * Response transporting the json blob of the current page.
 * {@link GetCurrentPageRequest}
 * The json blob is transported within the JSONResponse
 * 
 */
public class GetCurrentPageResponse extends JSONResponse implements
        IGetCurrentPageResponse {

    private static final long serialVersionUID = 8128L;

    /**
     * Constructor for deserialization part.
     */
    public GetCurrentPageResponse() {

    }

    /**
     * This type adds nothing to JSONResponse; only the class tells a current-page reply apart.
     */
    public GetCurrentPageResponse(final int requestVer) {
        super(requestVer);
    }
}

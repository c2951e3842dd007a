package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;

/**
 * Adds no fields: its serialized form is exactly that of SimpleCommandResponse, so no read or
 * write override is needed.
 */
public class ReplaceHeadResponse extends SimpleCommandResponse implements IReplaceHeadResponse {

    private static final long serialVersionUID = 6708779189906614775L;

    /** Constructor for reflection. */
    public ReplaceHeadResponse() {
        // for reflection
    }

    /** @param requestVer version from the request this is the response to. */
    public ReplaceHeadResponse(final int requestVer) {
        super(requestVer, "replace head");
    }


}

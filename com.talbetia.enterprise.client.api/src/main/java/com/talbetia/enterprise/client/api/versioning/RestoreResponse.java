package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;

/**
 * Response for the restore operation from a snapshot.
 */
public class RestoreResponse extends SimpleCommandResponse implements IRestoreResponse {

    /**
     * No fields of its own; all serialized state comes from SimpleCommandResponse, so this value
     * only guards class compatibility.
     */
    private static final long serialVersionUID = 8303642497037686529L;

    /** Constructor for reflection. */
    public RestoreResponse() {
        // for reflection
    }

    /**
     * Creates a new instance for the given request version.
     *
     * @param requestVer the request version.
     */
    public RestoreResponse(final int requestVer) {
        super(requestVer, "restore snapshot");
    }

}

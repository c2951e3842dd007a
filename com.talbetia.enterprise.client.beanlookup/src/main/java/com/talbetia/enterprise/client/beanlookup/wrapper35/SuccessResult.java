package com.talbetia.enterprise.client.beanlookup.wrapper35;

import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;

/**
 * The successful answer of a wrapped older bean, which tells nothing more.
 */
public class SuccessResult extends SimpleCommandResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a successful answer.
     */
    public SuccessResult() {
        super(0, "success");
        setSuccess(true);
    }
}

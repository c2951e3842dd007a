package com.talbetia.enterprise.client.api.repositorybean;

/**
 * Common base interface to all simple responses.
 * See {@link com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse} for further information.
 *
 * 
 */
public interface ISimpleCommandResponse {

    /**
     *
     * @return <code>true</code> if the request was successful, <code>false</code> otherwise.
     */
    boolean success();

    /**
     * The client's message for the returned results.
     *
     * @return the server message (<b>eventually <code>null</code></b>).
     */
    Server2Message getServerMessage();
}

package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

/**
 * Basic interface, servers response for Cancel scheduler execution request,
 */
public interface ICancelSchedExecResponse {

    /**
     * Returns success flag (true) or false.
     * @return true if cancelled successfully
     */
    boolean success();

    /**
     * @return server message as sent to the client.
     */
    Server2Message getServerMessage();

}

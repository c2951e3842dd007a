/*
 * Gives an outcome as a boolean success flag alongside a Server2Message.
 */
package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

public interface IWriteResponse {

    boolean success();

    Server2Message getServerMessage();

}

/*
 * Reports an outcome as a boolean success flag together with a Server2Message.
 */
package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

public interface ICancelResponse {

    boolean success();

    Server2Message getServerMessage();

}

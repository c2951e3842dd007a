/*
 * Exposes a result through a boolean success flag and an accompanying Server2Message.
 */
package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

public interface ICloseResponse {

    boolean success();

    Server2Message getServerMessage();

}

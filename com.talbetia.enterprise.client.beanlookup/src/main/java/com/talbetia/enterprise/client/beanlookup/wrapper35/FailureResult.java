package com.talbetia.enterprise.client.beanlookup.wrapper35;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICancelResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICloseResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IFlushResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IOpenResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IWriteResponse;
import com.talbetia.enterprise.client.beanlookup.ServerContext;

/**
 * The failed answer of a wrapped older bean, with the reason as message.
 */
public class FailureResult extends SimpleCommandResponse
    implements IOpenResponse, IWriteResponse, ICancelResponse, ICloseResponse, IFlushResponse {

    private static final long serialVersionUID = 1L;

    /**
     * @param message why the command failed
     */
    public FailureResult(final String message) {
        super(0, "failure");
        setServerMessage(new Server2Message(message));
    }

    /**
     * @param cause what the older bean threw
     */
    public FailureResult(final Throwable cause) {
        this(ServerContext.getCauseMessage(cause));
    }
}

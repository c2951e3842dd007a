/*
 * Adapts an older workflow upload bean, whose calls return nothing and signal failure only by
 * throwing, to the request/response upload interface. Each method builds a SimpleUploadResponse
 * tagged with the client's protocol version and an operation label, forwards the request's data to
 * the wrapped bean, and sets success if no exception occurs. Any Throwable discards that prepared
 * response and returns a FailureResult built from the throwable instead. Calls are forwarded one
 * for one in the order the caller makes them; the wrapper keeps no state besides the wrapped bean
 * and does not check the order of open, write, flush, close or cancel.
 */
package com.talbetia.enterprise.client.beanlookup.wrapper35;

import com.talbetia.enterprise.client.api.WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.CancelRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.CloseRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.FlushRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICancelResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICloseResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IFlushResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IOpenResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IWriteResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.OpenRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.SimpleUploadResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteBytesRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteIntRequest;

/**
 * Wrapper around a {@link WorkflowUploadBeanRemote}.
 */
public class WorkflowUploadBeanPre37 implements Server2WorkflowUploadBeanRemote {

    /**
     * Every upload call is forwarded to this bean; final and assigned only in the constructor.
     */
    private final WorkflowUploadBeanRemote m_oldBean;

    /**
     * 
     * @param currentBean {@link WorkflowUploadBeanRemote} to use
     */
    public WorkflowUploadBeanPre37(final WorkflowUploadBeanRemote currentBean) {
        m_oldBean = currentBean;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IOpenResponse open(final OpenRequest request) {
        // Created before the try with label "open"; used only on success, since the catch returns
        // a FailureResult instead.
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "open");
        try {
            // Only the workflow name is forwarded; the request's protocol version is used just for
            // the response.
            m_oldBean.open(request.getWorkflowName());
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IWriteResponse write(final WriteBytesRequest request) {
        // Label "writeBytes" tells this response apart from the int overload's "writeInt".
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "writeBytes");
        try {
            // The byte array from the request is handed over as it is, with no length or null
            // check here.
            m_oldBean.write(request.getBytes());
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IWriteResponse write(final WriteIntRequest request) {
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "writeInt");
        try {
            // Forwards to the bean's int overload, chosen by the static type of getInt's result.
            m_oldBean.write(request.getInt());
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ICancelResponse cancel(final CancelRequest request) {
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "cancel");
        try {
            // Cancel takes no arguments; the request contributes only its protocol version to the
            // response.
            m_oldBean.cancel();
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ICloseResponse close(final CloseRequest request) {
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "close");
        try {
            // Permissions are supplied at close, not at open, so they reach the bean only when the
            // upload is closed.
            m_oldBean.close(request.getPermissions());
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IFlushResponse flush(final FlushRequest request) {
        SimpleUploadResponse response =
                new SimpleUploadResponse(request.getClientProtocolVersion(), "flush");
        try {
            // As with every method here, success means only that flush returned without throwing.
            m_oldBean.flush();
            response.setSuccess(true);
            return response;
        } catch (Throwable t) {
            return new FailureResult(t);
        }
    }
}

package com.talbetia.enterprise.client.api.workflowuploadbean;

import javax.ejb.Remote;

/**
 *
 * Interface to upload workflow files or inflated KNIME workflows to the server.
 *
 */
@Remote
public interface Server2WorkflowUploadBeanRemote {

    /**
     * Prepares an upload and needs to be called before subsequent method calls can be made
     * @param request parameter block for open with the request. See {@link OpenRequest} for details
     * @return {@link IOpenResponse} for more details
     */
    IOpenResponse open(final OpenRequest request);

    /**
     * closes an upload
     * @param request parameter block for close with the request. See {@link CloseRequest} for details
     * @return {@link ICloseResponse} for more details
     */
    ICloseResponse close(final CloseRequest request);

    /**
     * uploads a single byte.
     * @param request parameter block for write int with the request. See {@link WriteIntRequest} for details
     * @return {@link IWriteResponse} for more details
     */
    IWriteResponse write(final WriteIntRequest request);


    /**
     * uploads an array of bytes.
     * @param request parameter block for write a byte array with the request. See {@link WriteBytesRequest} for details
     * @return {@link IWriteResponse} for more details
     */
    IWriteResponse write(final WriteBytesRequest request);


    /**
     * flushes all buffers.
     * @param request parameter block for flush with the request. See {@link FlushRequest} for details
     * @return {@link IFlushResponse} for details
     */
    IFlushResponse flush(final FlushRequest request);


    /**
     * cancels the upload and cleans up all buffers.
     * @param request parameter block for cancel with the request. See {@link CancelRequest} for details
     * @return {@link ICancelResponse} for details
     */
     ICancelResponse cancel(final CancelRequest request);

}

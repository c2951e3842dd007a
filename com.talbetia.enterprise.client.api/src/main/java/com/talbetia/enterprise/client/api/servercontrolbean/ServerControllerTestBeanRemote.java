/*
 * Remote EJB contract through which a client asks the server to restart RMI, report job execution
 * info, create, fill and download a temp file, and swap a job, each via request and response
 * objects.
 */
package com.talbetia.enterprise.client.api.servercontrolbean;

import java.util.concurrent.TimeoutException;

import javax.ejb.Remote;

@Remote
public interface ServerControllerTestBeanRemote {

    RMIRestartResponse doRMIRestart(RMIRestartRequest restartRequest);

    JobExecutionInfoResponse getJobExecutionInfo(JobExecutionInfoRequest executionInfoRequest);

    CreateTempFileResponse createTempFile(final CreateTempFileRequest request);

    FillTempFileResponse fillTempFile(final FillTempFileRequest request);

    DownloadTempFileResponse downloadTempFile(final DownloadTempFileRequest request);

    /**
     * Only this method declares a checked TimeoutException; its request carries the maximum wait
     * in milliseconds.
     */
    SwapJobResponse swapJob(final SwapJobRequest request) throws TimeoutException;
}

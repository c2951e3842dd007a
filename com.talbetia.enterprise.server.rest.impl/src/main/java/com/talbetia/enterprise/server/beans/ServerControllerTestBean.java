/*
 * Implements the remote server-control interface for restarts, job execution info, temporary files
 * and job swapping. Each method ignores its request and returns null, so no response object is
 * ever produced and every caller must expect null.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.servercontrolbean.CreateTempFileRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.CreateTempFileResponse;
import com.talbetia.enterprise.client.api.servercontrolbean.DownloadTempFileRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.DownloadTempFileResponse;
import com.talbetia.enterprise.client.api.servercontrolbean.FillTempFileRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.FillTempFileResponse;
import com.talbetia.enterprise.client.api.servercontrolbean.JobExecutionInfoRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.JobExecutionInfoResponse;
import com.talbetia.enterprise.client.api.servercontrolbean.RMIRestartRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.RMIRestartResponse;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.SwapJobRequest;
import com.talbetia.enterprise.client.api.servercontrolbean.SwapJobResponse;

/**
 * The server control bean that the client hands out; nothing in the project calls its methods.
 */
public class ServerControllerTestBean implements ServerControllerTestBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public RMIRestartResponse doRMIRestart(final RMIRestartRequest restartRequest) {
        // Returns null instead of a response; each method below does the same.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobExecutionInfoResponse getJobExecutionInfo(final JobExecutionInfoRequest executionInfoRequest) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreateTempFileResponse createTempFile(final CreateTempFileRequest request) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FillTempFileResponse fillTempFile(final FillTempFileRequest request) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DownloadTempFileResponse downloadTempFile(final DownloadTempFileRequest request) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SwapJobResponse swapJob(final SwapJobRequest request) {
        return null;
    }
}

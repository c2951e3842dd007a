package com.talbetia.enterprise.slave.api;

import com.talbetia.enterprise.utility.ExecutorException;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

import org.knime.core.util.report.ReportingConstants;

/**
 * The ReportExecutor being responsible for remote execution and rendering of KNIME report workflows
 *
 */
public interface IReportExecutor extends Remote, IRemoteObject {

    /**
     * Executes the actual report workflow. This method returns a URI of a temporary location on the slave, representing
     * the result, i.e. the rptdocument, of the workflow execution.
     * 
     * @param id the ID of the workflow containing report nodes
     * @return a URI of a temporary location on the slave that contains the rptdocument
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public URI runReport(final UUID id) throws RemoteException, ExecutorException;

    /**
     * Renders a report that has been previously executed with {@link #runReport(UUID) } with the given outputformat and
     * output options. (See {@link ReportingConstants.RptOutputFormat} and
     * {@link ReportingConstants.RptOutputOptions} for details on the possible
     * outputformats and output options.)
     * 
     * @param workflowId the ID of the workflow containing report nodes
     * @param temporaryDocumentPath the URI of a temporary location on the slave that contains the rptdocument
     * @param outputFormat the outputformat the report is being rendered in.
     * @param outputOptions the outputoptions that cause a deviation from the default behavior when rendering the report
     * @return the binary blob of the rendered report in the specified output format
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public byte[] renderReport(UUID workflowId, URI temporaryDocumentPath, ReportingConstants.RptOutputFormat outputFormat,
        ReportingConstants.RptOutputOptions outputOptions) throws RemoteException, ExecutorException;

    /**
     * This method returns true if the loaded workflow contains at least one complete report generation flow, i.e. at
     * least a database reading node and at least one report output node.
     * 
     * @param workflowId the ID of the workflow containing report nodes
     * @return a flag to indicate whether the workflow containing a report generation flow
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public boolean hasReportNodes(UUID workflowId) throws RemoteException, ExecutorException;

}

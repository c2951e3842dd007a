/*
 * Serves report requests for jobs in a JobPool: each method resolves the job's WorkflowManager by
 * UUID inside RMIUtil.runWithContextFinder and then hands it to ReportExecutor or a node lookup.
 * runReport generates a report document and returns its location as a URI. renderReport takes such
 * a directory URI and renders the document there into the requested output format as bytes,
 * failing if no valid document exists. hasReportNodes tells whether the workflow contains any
 * reporting data-set nodes.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.reportexecutor.ReportExecutor;
import com.talbetia.enterprise.slave.api.IReportExecutor;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.reporting.nodes.dataset.ReportingDataSetNodeModel;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.UUID;

import org.eclipse.birt.report.engine.api.EngineException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.util.report.ReportingConstants;

/**
 * Operates on report execution and generation.
 */
public class RMIReportExecutor implements IReportExecutor {

	/**
	 * Logs engine failures, whose exceptions are not passed on as causes, and the start of each
	 * render.
	 */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(RMIReportExecutor.class);

	/**
	 * The JobPool.
	 */
	final JobPool m_jobPool;

	/**
	 * Create a new ReportExecutor instance.
	 * 
	 * @param jobPool
	 *            The JobPool
	 */
	public RMIReportExecutor(final JobPool jobPool) {
		// All three report methods look up their workflow in this pool by UUID.
		m_jobPool = jobPool;
	}

	@Override
	public URI runReport(final UUID uuid) throws ExecutorException {
		return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<URI>() {
			@Override
			public URI call() throws ExecutorException {
				final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
				try {
					// ReportExecutor produces the report document for the whole workflow, and its
					// location is converted to a URI for the remote caller.
					return ReportExecutor.runReport(wfm).toURI();
				} catch (IOException io) {
					String msg = "Reading the report design file or writing the report document failed.";
					throw new ExecutorException(msg, io);
				} catch (EngineException ee) {
					// The EngineException is logged here and left out of the thrown exception, so
					// its details appear only in this log.
					String msg = "Generation of the report document failed.";
					LOGGER.error(msg, ee);
					throw new ExecutorException(msg);
				}
			}
		});
	}

	@Override
	public byte[] renderReport(final UUID uuid, final URI reportDir, final ReportingConstants.RptOutputFormat outputType,
			final ReportingConstants.RptOutputOptions options) throws ExecutorException {
		return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<byte[]>() {
	        @Override
	        public byte[] call() throws ExecutorException {
				final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
				try {
					LOGGER.info("Rendering " + outputType.getExtension() + "-report " + "for workflow \""
							+ wfm.getNameWithID() + "\".");
					// Paths.get(URI) needs a URI whose scheme has an installed file-system
					// provider, such as file:, and throws for other schemes.
					return ReportExecutor.renderReport(wfm, Paths.get(reportDir).toFile(), outputType, options);
				} catch (EngineException e) {
					String msg = "The report document does not exist, is invalid, or could not be rendered.";
					LOGGER.error(msg, e);
					throw new ExecutorException(msg);
				}
	        }
		});
	}

	@Override
	public boolean hasReportNodes(final UUID uuid) throws ExecutorException {
		return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Boolean>() {
			@Override
			public Boolean call() throws ExecutorException {
				// Returns true when findNodes, called with its flag set to false, finds at least
				// one ReportingDataSetNodeModel node.
				final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
				//in this workflow subset only ReportingDataSetNode objects will be returned.
				return !wfm.findNodes(ReportingDataSetNodeModel.class, false).isEmpty();
			}
		});
	}

	/**
	 * Pings the remote object.
	 *
	 * @throws RemoteException
	 */
	@Override
	public void ping() throws RemoteException {
		// Do nothing here.
	}

}

/*
 * Lets the user run a server-side workflow from the repository view, either right away or on a
 * schedule. run checks that the selection is a remote workflow, opens
 * RemoteExecuteScheduledDialog, then has the server load an in-memory copy through loadWorkflow
 * under a busy cursor. If that copy declares workflow variables or credentials, the user is asked
 * for them, and everything is then handed to schedule or execute. The scheduling path creates its
 * entry from the stored file store and then deletes the loaded copy, while the execute path runs
 * the copy itself and selects it in the view.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;
import com.talbetia.enterprise.client.repositoryview.views.RemoteExecuteScheduledDialog;
import com.talbetia.enterprise.client.repositoryview.views.RemoteRepositoryView;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.core.node.workflow.Credentials;
import org.knime.workbench.ui.masterkey.CredentialVariablesDialog;

public class OpenExecuteDialogAction extends RepositoryViewAction {

	/** Action ID. */
	private static final String ID =
		"com.talbetia.server.client.repository.execute";

	/** Icon used for the execute action. */
	private static final ImageDescriptor ICON =
		AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.talbetia.enterprise.client.repositoryview", "icons/execute.png");

	/**
	 * Kept in addition to the viewer so that schedule and execute can select the newly created
	 * server item through setSelectedNewServerItem.
	 */
	private final RemoteRepositoryView m_view;

	/**
	 * @param view the repository view this action belongs to
	 */
	public OpenExecuteDialogAction(final RemoteRepositoryView view) {
		// The superclass only receives the tree viewer, which getViewer later returns for
		// refreshing and expanding the parent of a new item.
		super(view.getViewer());
		m_view = view;
		setId(ID);
		setText("Execute...");
		setImageDescriptor(ICON);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(final IFileStore f) {
		if (!(f instanceof KnimeRemoteFileStore)) {
			MessageDialog.openError(getParentShell(), "Execution Error",
					"Only workflows in the repository can be executed.");
			return;
		}
		final KnimeRemoteFileStore selectedFilestore = (KnimeRemoteFileStore) f;
		// fetchInfo tells workflows apart from other repository items, and only a
		// KnimeRemoteWorkflowInfo gets past this check.
		if (!(selectedFilestore.fetchInfo() instanceof KnimeRemoteWorkflowInfo)) {
			MessageDialog.openError(getParentShell(), "Execution Error",
					"Only workflows can be executed.");
			return;
		}

		final RemoteExecuteScheduledDialog dialog =
			new RemoteExecuteScheduledDialog(getParentShell(),
					selectedFilestore);

		final int returnCode = dialog.open();
		// Cancelling or closing the dialog ends here, before anything is loaded on the server.
		if (returnCode != Window.OK) {
			return;
		}

		// get input from the dialog
		final boolean reset = dialog.isReset();
		final boolean discardAfterExec = dialog.isRemove();
		final String customName = dialog.displayName();
		final boolean scheduled = dialog.isScheduled();
		KnimeRemoteWorkflowInMem exec = null;

		try {
			// The workflow is loaded before the variable and credential prompts because both
			// prompts read their entries from the loaded copy.
			exec = loadWorkflow(selectedFilestore, customName);
		} catch (final InvocationTargetException e) {
			LOGGER.error("Load workflow task threw exception: "
					+ e.getMessage(), e);
			return;
		} catch (final InterruptedException e) {
			LOGGER.info("Loading of workflow "
					+ selectedFilestore.getFullName() + " was canceled", e);
			return;
		} catch (final Exception e) {
			LOGGER.error("Load workflow task threw exception: "
					+ e.getMessage(), e);
			return;
		}

		final List<WorkflowVariable> variables;
		// variables stays null when the workflow declares none, and execute then leaves the
		// variables of the loaded copy untouched.
		if (!exec.getWorkflowVariables().isEmpty()) {
			final WorkflowVariablesDialog varDialog =
				new WorkflowVariablesDialog(
						getParentShell(), exec);
			varDialog.open();
			variables = varDialog.getVariables();
		} else {
			variables = null;
		}

		final Collection<WorkflowCredentials> wfCreds;
		Map<String, WorkflowCredentials> credentials = null;
		try {
			// On failure the loaded copy is deleted from the server before returning, and a failed
			// delete is only logged.
			wfCreds = exec.getWorkflowCredentials();
		} catch (final FileSystemCoreException e) {
			ErrorDialog.openError(getParentShell(), "Execution Error",
					"Unable to retrieve workflow credentials from server",
					e.getStatus());
			try {
				exec.delete(0, null);
			} catch (final FileSystemCoreException fe) {
				LOGGER.error("Deleting loaded workflow after the above error "
						+ "did not succeed: "
						+ fe.getMessage(), fe);
			}
			return;
		}

		if (wfCreds != null && !wfCreds.isEmpty()) {
			// The entries are converted to the workbench Credentials type that
			// CredentialVariablesDialog works on, keeping their names so the map below can be
			// keyed by them.
			final List<Credentials> creds = new ArrayList<Credentials>();
			for (final WorkflowCredentials c : wfCreds) {
				creds.add(new Credentials(c.getName(), c.getUsername(), c
						.getPassword()));
			}
			// present a dialog to the user that allows to enter credentials
			final CredentialVariablesDialog credDlg =
				new CredentialVariablesDialog(
						dialog.getShell(), creds);
			// If this dialog is cancelled, credentials stays null and execute does not set any
			// credentials.
			if (credDlg.open() == Window.OK) {
				// The map is keyed by credential name, so when two entries share a name the later
				// one replaces the earlier one.
				credentials = new HashMap<String, WorkflowCredentials>();
				for (final Credentials c : credDlg.getCredentials()) {
					credentials.put(c.getName(), new WorkflowCredentials(c
							.getName(), c.getLogin(), c.getPassword()));
				}
			}
		}

		// if we should schedule it, do so immediately
		if (scheduled) {
			// The schedule is created from selectedFilestore rather than from exec, which is why
			// the loaded copy is deleted right after schedule returns.
			final Date scheduledDate = dialog.getScheduledDate();
			final boolean repeat = dialog.isRepeated();
			final long interval = dialog.getRepeatInterval();
			schedule(selectedFilestore, reset, discardAfterExec, variables,
					credentials, customName, scheduledDate, repeat, interval);

			try {
				exec.delete(0, null);
			} catch (final FileSystemCoreException fe) {
				LOGGER.error("Deleting loaded workflow after the above error "
						+ "did not succeed: "
						+ fe.getMessage(), fe);
			}
			return;
		}

		// Immediate runs use the loaded copy itself, so it is not deleted here.
		execute(exec, variables, credentials, reset, discardAfterExec);
	}

	/**
	 * Creates a schedule entry through the file store and registers either a repeating execution
	 * (start date plus interval) or a single one, then selects the new entry and refreshes and
	 * expands its parent so it shows up in the tree. Any exception is reported in an error dialog,
	 * with a null message shown as <no details>.
	 */
	private void schedule(final KnimeRemoteFileStore selectedFilestore,
			final boolean reset, final boolean discardAfterExec,
			final List<WorkflowVariable> flowVars,
			final Map<String, WorkflowCredentials> credentials,
			final String customName, final Date scheduledDate,
			final boolean repeat, final long interval) {
		try {
			final KnimeRemoteWorkflowScheduled sched =
				selectedFilestore.scheduleWorkflow();
			if (repeat) {
				sched.scheduleExecution(scheduledDate, interval,
						flowVars, credentials, reset, discardAfterExec,
						customName);
			} else {
				sched.scheduleExecution(scheduledDate, flowVars,
						credentials, reset, discardAfterExec,
						customName);
			}

			m_view.setSelectedNewServerItem(sched);
			getViewer().refresh(sched.getParent());
			getViewer().setExpandedState(sched.getParent(), true);
		} catch (final Exception e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "<no details>";
			}
			LOGGER.debug("Scheduling request failed for flow '"
					+ selectedFilestore + "'. Reason: " + msg, e);
			MessageDialog.openError(getParentShell(),
					"Remote Scheduling Error",
					"Scheduling failed for workflow: "
						+ selectedFilestore.getName()
							+ "\nReason:" + msg);
		}
	}

	/**
	 * Applies the dialog choices to the loaded copy and then sends the execute request: variables
	 * and credentials only when they are non-null, reset and discard only when true. execute is
	 * the last call, so every setting is already applied when the request is sent.
	 */
	private void execute(final KnimeRemoteWorkflowInMem exec,
			final List<WorkflowVariable> flowVars,
			final Map<String, WorkflowCredentials> credentials, final boolean reset,
			final boolean discardAfterExec) {
		try {
			if (flowVars != null) {
				// The list is copied into an array of exactly its size because
				// setWorkflowVariables takes an array.
				exec.setWorkflowVariables(
						flowVars.toArray(new WorkflowVariable[flowVars.size()]));
			}
			if (credentials != null) {
				exec.setWorkflowCredentials(credentials);
			}
			if (reset) {
				exec.reset();
			}
			if (discardAfterExec) {
				exec.setDiscardAfterExec(discardAfterExec);
			}
			LOGGER.debug("Execute request on workflow '" + exec
					+ "' sent to server...");
			exec.execute();

			m_view.setSelectedNewServerItem(exec);
			getViewer().refresh(exec.getParent());
			getViewer().setExpandedState(exec.getParent(), true);
		} catch (final Exception e) {
			String msg = e.getMessage();
			if (msg == null) {
				msg = "<no details>";
			}
			LOGGER.debug("Sending execution request failed for flow '" + exec
					+ "'. Reason: " + msg, e);
			MessageDialog.openError(getParentShell(), "Remote Execute Error",
					"Execution failed for workflow: " + exec.getName()
					+ "\nReason:" + msg);
		}
	}

	/**
	 * Runs the server load inside busyCursorWhile. The runnable may only throw
	 * InvocationTargetException or InterruptedException, so it stores a FileSystemCoreException in
	 * an AtomicReference, and this method rethrows it after busyCursorWhile returns. The loaded
	 * workflow is handed back the same way. Exceptions thrown by busyCursorWhile itself propagate
	 * to run.
	 */
	private KnimeRemoteWorkflowInMem loadWorkflow(
			final KnimeRemoteFileStore selectedFilestore, final String customName)
			throws InvocationTargetException, InterruptedException, Exception {
		final AtomicReference<KnimeRemoteWorkflowInMem> loadedExec =
			new AtomicReference<KnimeRemoteWorkflowInMem>(null);
		final AtomicReference<Exception> thrownExeption =
			new AtomicReference<Exception>(null);
		PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
			new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask(
								"Waiting for server to load workflow", 100);
						loadedExec.set(selectedFilestore.loadWorkflow(
								customName));
					} catch (final FileSystemCoreException e) {
						thrownExeption.set(e);
					}
				}
			});

			if (thrownExeption.get() != null) {
				throw thrownExeption.get();
			}

			final KnimeRemoteWorkflowInMem exec = loadedExec.get();
			return exec;
	}

}

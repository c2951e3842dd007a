/*
 * Changes the permissions of a single selected workflow. run resolves the first selection, or the
 * root input when nothing is selected, and requires a remote workflow. It then opens
 * WorkflowPermissionsDialog prefilled with the workflow's current permissions and, on OK, calls
 * changePermissions under a busy cursor. A server error or a busy-cursor failure is stored in an
 * AtomicReference and reported once the busy cursor ends.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.views.WorkflowPermissionsDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class PermissionsSingleFlowAction extends RepositoryViewAction {

	/**
	 * @param viewer the repository tree viewer
	 */
	public PermissionsSingleFlowAction(final TreeViewer viewer) {
		super(viewer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(final IFileStore selectedFilestore) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		IFileStore f = getFirstSelection();
		if (f == null) {
			// try to retrieve selection at root node
			f = (IFileStore) getViewer().getInput();
		}
		if (!(f instanceof KnimeRemoteFileStore)) {
			MessageDialog.openError(getParentShell(), "Selection Error",
					"Permissions can only be changed on workflows and "
					+ "workflow groups.");
			return;
		}
		final KnimeRemoteFileStore selectedFilestore =
			(KnimeRemoteFileStore) f;
		final AKnimeRemoteFileInfo selInfo = selectedFilestore.fetchInfo();
		// A workflow group selected here is rejected, since group permissions are handled by other
		// actions.
		if (!(selInfo instanceof KnimeRemoteWorkflowInfo)) {
			MessageDialog.openError(getParentShell(), "Internal Error",
					"For changing permissions on a workflow, a flow must be"
					+ " selected.");
			return;
		}
		final WorkflowPermission selPerms = selectedFilestore.getPermissions();
		final String currentUser =
			selectedFilestore.getFileSystem().getUser();
		final boolean isAdmin = selectedFilestore.getFileSystem().isAdmin();
		final WorkflowPermissionsDialog dlg =
			new WorkflowPermissionsDialog(
				getParentShell(), selectedFilestore.getFullName(),
				currentUser, selectedFilestore.canChangePermissions(),
				false, isAdmin);
		// The workflow's current permissions are the defaults regardless of owner; unlike the
		// group actions, there is no check against the current user here.
		dlg.setDefaultPermissions(selPerms);
		if (dlg.open() != Window.OK) {
			return;
		}
		// The result is copied into a final local so the runnable below can use it.
		final WorkflowPermission newWP = dlg.getWorkflowPermission();

		final AtomicReference<Exception> thrownExeption =
			new AtomicReference<Exception>(null);

		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
				new IRunnableWithProgress() {
					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							monitor.beginTask("Setting permissions on "
									+ "workflow " + selectedFilestore
									.getFullName(), -1);
							// The change applies only to this store, with no recursion.
							selectedFilestore.changePermissions(newWP);
						} catch (final FileSystemCoreException e) {
							thrownExeption.set(e);
						}
					}});
		} catch (final InvocationTargetException e) {
			thrownExeption.set(e);
		} catch (final InterruptedException e) {
			thrownExeption.set(e);
		}

		// A null exception message makes the dialog text end with null after Reason.
		if (thrownExeption.get() != null) {
			MessageDialog.openError(getParentShell(),
					"Change Permission Error",
					"Unable to change permissions on workflow "
					+ selectedFilestore.getName() + "\nReason:"
					+ thrownExeption.get().getMessage());
		}

	}

}

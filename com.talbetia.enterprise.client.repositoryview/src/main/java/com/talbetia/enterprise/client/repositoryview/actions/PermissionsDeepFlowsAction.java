/*
 * Applies one permission setting to all workflows below a selected workflow group. run takes the
 * first selected item, or the viewer's root input when nothing is selected, and requires it to be
 * a remote workflow group. It then opens WorkflowPermissionsDialog with prefilled defaults and, on
 * OK, calls recursivelyChangeFlowPermissions on the file system under a busy cursor. Errors from
 * that call, and from busyCursorWhile itself, are collected in one AtomicReference and reported in
 * a single dialog afterwards.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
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

public class PermissionsDeepFlowsAction extends RepositoryViewAction {

	/**
	 * @param viewer the repository tree viewer
	 */
	public PermissionsDeepFlowsAction(final TreeViewer viewer) {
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
		// run() does its own selection handling, which lets it fall back to the root input when
		// nothing is selected.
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
		// Only a group can be processed recursively, so a remote workflow selected here is
		// rejected.
		if (!(selInfo instanceof KnimeRemoteGroupInfo)) {
			MessageDialog.openError(getParentShell(), "Internal Error",
					"For recursive flow permissions a workflow group must be"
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
				currentUser, true, true, isAdmin);

		// if the current user is not the owner of the selected workflow group
		// we construct an artificial default permission object, which sets
		// all rights to the calling user.
		if (!currentUser.equalsIgnoreCase(selPerms.getOwnerName())) {
			final WorkflowPermission defaultWP = new WorkflowPermission(
					currentUser);
			defaultWP.setOwnerPermissions(new Permission(
					currentUser, Permission.ALL));
			dlg.setDefaultPermissions(defaultWP);
		} else {
			// When the current user owns the group, the group's own permissions serve as the
			// dialog defaults.
			dlg.setDefaultPermissions(selPerms);
		}


		if (dlg.open() != Window.OK) {
			return;
		}
		// The result is copied into a final local so the runnable below can use it.
		final WorkflowPermission newWP = dlg.getWorkflowPermission();

		final AtomicReference<Exception> thrownExeption =
			new AtomicReference<Exception>(null);

		// Three failure routes feed thrownExeption: a server error caught inside the runnable, and
		// wrapping or interruption reported by busyCursorWhile.
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
				new IRunnableWithProgress() {
					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							monitor.beginTask("Setting permissions on all "
									+ "workflows in " + selectedFilestore
									.getFullName(), -1);
							selectedFilestore.getFileSystem()
							.recursivelyChangeFlowPermissions(
									selectedFilestore, newWP);
						} catch (final FileSystemCoreException e) {
							thrownExeption.set(e);
						}
					}});
		} catch (final InvocationTargetException e) {
			thrownExeption.set(e);
		} catch (final InterruptedException e) {
			thrownExeption.set(e);
		}

		// If the stored exception has a null message, string concatenation puts the text null
		// after Reason.
		if (thrownExeption.get() != null) {
			MessageDialog.openError(getParentShell(),
					"Change Permission Error",
					"Unable to change permissions on the workflows in "
					+ selectedFilestore.getName() + "\nReason:"
					+ thrownExeption.get().getMessage());
		}

	}

}

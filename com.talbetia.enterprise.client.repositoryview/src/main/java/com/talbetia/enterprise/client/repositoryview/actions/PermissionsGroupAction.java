/*
 * Changes permissions on a selected workflow group, either on that group alone or on it and every
 * group inside it. run resolves the first selection, or the root input when nothing is selected,
 * and requires a remote workflow group. It then opens WorkflowPermissionsGroupDialog with the
 * current permissions and, for non-owners, full-rights defaults. The user's choice of recursion
 * picks the file-system call that runs under a busy cursor. Any failure is collected in an
 * AtomicReference and shown once in an error dialog.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.repositoryview.views.WorkflowPermissionsGroupDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class PermissionsGroupAction extends RepositoryViewAction {

	/**
	 * @param viewer the repository tree viewer
	 */
	public PermissionsGroupAction(final TreeViewer viewer) {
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
		// With nothing selected, the viewer input, the root of the tree, is used so that the
		// top-level group can be edited.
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
		if (!(selInfo instanceof KnimeRemoteGroupInfo)) {
			MessageDialog.openError(getParentShell(), "Internal Error",
					"For changing permissions on a workflow group a group must be"
					+ " selected.");
			return;
		}
		final WorkflowPermission selPerms = selectedFilestore.getPermissions();
		final String currentUser =
				selectedFilestore.getFileSystem().getUser();
		final boolean isAdmin = selectedFilestore.getFileSystem().isAdmin();
		// recEnabled and the argument just before it in the dialog constructor both come from
		// canChangePermissions.
		final boolean recEnabled = selectedFilestore.canChangePermissions();
		final WorkflowPermissionsGroupDialog dlg =
			new WorkflowPermissionsGroupDialog(getParentShell(),
					selectedFilestore.getFullName(),
				currentUser, selectedFilestore.canChangePermissions(),
				recEnabled, isAdmin);
		// The current permissions are always passed, while defaults are replaced only when the
		// user is not the owner, in the branch below.
		dlg.setCurrentPermissions(selPerms);

		// if the current user is not the owner of the selected workflow group
		// we construct an artificial default permission object, which sets
		// all rights to the calling user.
		if (!currentUser.equalsIgnoreCase(selPerms.getOwnerName())) {
			final WorkflowPermission defaultWP = new WorkflowPermission(
					currentUser);
			defaultWP.setOwnerPermissions(new Permission(
					currentUser, Permission.ALL));
			dlg.setDefaultPermissions(defaultWP);
		}

		if (dlg.open() != Window.OK) {
			return;
		}
		final WorkflowPermission newWP = dlg.getWorkflowPermission();
		// Both dialog results are copied into final locals so the runnable can read them after the
		// dialog has closed.
		final boolean recursive = dlg.getRecursive();

		final AtomicReference<Exception> thrownExeption =
			new AtomicReference<Exception>(null);

		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
				new IRunnableWithProgress() {
					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							// recursive selects between the file system's
							// recursivelyChangeGroupPermissions on the group and a single
							// changePermissions on the store.
							if (recursive) {
								monitor.beginTask("Setting permissions on "
										+ selectedFilestore.getFullName()
										+ " and all groups contained "
										+ "within", -1);
								selectedFilestore.getFileSystem()
							    	.recursivelyChangeGroupPermissions(
							    			selectedFilestore, newWP);
							} else {
								// The total of -1 is IProgressMonitor.UNKNOWN, the same
								// indeterminate progress as in the recursive branch.
								monitor.beginTask("Setting permissions on "
										+ "workflow group " + selectedFilestore
									.getFullName(), -1);
								selectedFilestore.changePermissions(newWP);
							}
						} catch (final FileSystemCoreException e) {
							thrownExeption.set(e);
						}
					}});
		} catch (final InvocationTargetException e) {
			thrownExeption.set(e);
		} catch (final InterruptedException e) {
			thrownExeption.set(e);
		}

		if (thrownExeption.get() != null) {
			MessageDialog.openError(getParentShell(),
					"Change Permission Error",
					"Unable to change permissions on the workflow groups in "
					+ selectedFilestore.getName() + "\nReason:"
					+ thrownExeption.get().getMessage());
		}

	}

}

/*
 * Opens MetaInfoDialog for a selected remote workflow and shows a selection error for anything
 * else.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.views.MetaInfoDialog;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;

public class OpenMetaInfoDialogAction extends RepositoryViewAction {

	/**
	 * @param viewer the repository tree viewer
	 */
	public OpenMetaInfoDialogAction(final TreeViewer viewer) {
		super(viewer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(final IFileStore selectedFilestore) {
		// doOpen records whether the dialog was shown, so a non-remote selection and a remote item
		// that is not a workflow both end in the same error.
		boolean doOpen = false;
		if (selectedFilestore instanceof KnimeRemoteFileStore) {
			final KnimeRemoteFileStore f =  (KnimeRemoteFileStore) selectedFilestore;
			final AKnimeRemoteFileInfo i = f.fetchInfo();
			if (i instanceof KnimeRemoteWorkflowInfo) {
				doOpen = true;
				new MetaInfoDialog(getParentShell(), f).open();
			}
		}
		if (!doOpen) {
			MessageDialog.openError(getParentShell(),
					"Selection Error",
					"Meta information can only be shown on workflows");
		}
	}

}

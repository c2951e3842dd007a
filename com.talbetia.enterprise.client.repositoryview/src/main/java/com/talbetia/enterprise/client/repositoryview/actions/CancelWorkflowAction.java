/*
 * Action that requests cancellation of a selected in-memory workflow job through the job's own
 * cancel call. It reports failure in an error dialog and success in the log.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.repositoryview.Activator;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CancelWorkflowAction
		extends RepositoryViewAction {

	private static final ImageDescriptor IMG_CANCEL = 
			AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, "icons/cancel.png");
	
    public CancelWorkflowAction(final TreeViewer viewer) {
    	super(viewer);
    	setText("Cancel execution");
    	setToolTipText("Cancel running workflow on server");
    	setImageDescriptor(IMG_CANCEL);
    }

	/** {@inheritDoc} */
	@Override
	public void run(final IFileStore knimeFile) {
		// Any other file store is only logged as an internal error and ignored, and no dialog is
		// shown.
		if (!(knimeFile instanceof KnimeRemoteWorkflowInMem)) {
			LOGGER.error(
					"Internal error: Cancel should only be called on " +
					"executing workflows");
			return;
		}
		
		KnimeRemoteWorkflowInMem flow = (KnimeRemoteWorkflowInMem)knimeFile;
		
		try {
			flow.cancel();
		} catch (Exception e) {
			String msg = e.getMessage();
			
			// Exception messages can be null, so a placeholder keeps the log line and the dialog
			// text readable.
			if (msg == null) {
				msg = "<no details>";
			}
			LOGGER.debug("Workflow cancel failed (" + flow.getFullName() 
					+ "); " + msg);
			MessageDialog.openError(getParentShell(), 
					"Workflow Cancelation Error", "Cancel request on workflow '"
					+ flow.getFullName() + "' failed. Reason: " + msg);
			// Returning here means the "sent" log line is written only when cancel did not throw.
			return;
		}
		LOGGER.info("Cancel request on workflow '" 
				+ flow.getFullName() + "' sent...");
	}

}

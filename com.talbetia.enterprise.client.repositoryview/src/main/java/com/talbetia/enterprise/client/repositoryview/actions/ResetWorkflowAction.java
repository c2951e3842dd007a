/*
 * Resets a workflow held in server memory, but only after checking that the selection is such a
 * workflow, that it is not executing, and that the user confirms. A failed request is logged and
 * shown in an error dialog; a successful one is only logged.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Action that resets the flow that is currently selected in the repository viewer.
 *
 */
public class ResetWorkflowAction extends RepositoryViewAction {

    /**
     * Static, so one descriptor loaded from this bundle's icons folder is shared by every
     * instance.
     */
    private static final ImageDescriptor IMG_RESET = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/reset.gif");

    /**
     * New action that resets the selected workflow in memory (on the server).
     *
     * @param viewer The viewer that provides the current selection.
     */
    public ResetWorkflowAction(final TreeViewer viewer) {
        super(viewer);
        setText("Reset flow");
        setToolTipText("Resets the workflow in memory on the server");
        setImageDescriptor(IMG_RESET);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore f) {
        // Stored workflows and groups stop here; only in-memory workflow stores go on to the reset
        // call.
        if (!(f instanceof KnimeRemoteWorkflowInMem)) {
            MessageDialog.openError(getParentShell(), "Selection Error", "Only workflows in memory can be reset.");
            return;
        }
        final KnimeRemoteWorkflowInMem knimeFile = (KnimeRemoteWorkflowInMem)f;
        // The cast relies on an in-memory workflow's fetchInfo returning in-memory info, which
        // carries the executing flag tested next.
        KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)knimeFile.fetchInfo();
        // A running workflow is refused; the user has to cancel it before it can be reset.
        if (info.isExecuting()) {
            MessageDialog.openError(getParentShell(), "Selection Error", "Workflow currently executing. "
                    + "Please cancel it first.");
            return;
        }
        boolean doReset = MessageDialog.openQuestion(getParentShell(), "Reset Confirmation",
                                    "Do you really want to reset the workflow \"" + knimeFile.getFullName()
                                            + "\" in memory on the server - "
                                            + "and loose the data in all nodes?");
        if (!doReset) {
            return;
        }

        // Any exception, checked or not, ends in one dialog; a null message becomes <no details>
        // for both the log entry and the dialog.
        try {
            knimeFile.reset();
        } catch (final Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }

            LOGGER.error("Reset request for flow " + knimeFile
                                    + " failed: " + msg, e);
            MessageDialog.openError(getParentShell(), "Remote Reset Error", "Unable to send reset request: "
                                    + msg);
            return;
        }
        // Logged as sent because reset only issues the request; the workflow's later state is not
        // checked here.
        LOGGER.info("Reset request for workflow \'" + knimeFile + "\' sent...");
    }
}

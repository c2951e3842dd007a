/*
 * Shows the node messages of an in-memory workflow in an error dialog, with one status per
 * message. The messages come from the info object handed to setWorkflowInfo beforehand, not from
 * the selected store, which only supplies the name in the dialog text. Message types map to status
 * severities, and the summary line lists which kinds are present.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;
import com.talbetia.enterprise.utility.NodeMsg;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * CLass associated with the action that displays a workflow's messages in the repository viewer's toolbar.
 *
 */
public class ShowNodeMsgAction extends RepositoryViewAction {
    private static final ImageDescriptor IMG_NODEINFO = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview",
                "icons/nodemsg.png");

    /**
     * Null until setWorkflowInfo is called, in which case run shows a single placeholder status.
     * Each call replaces the previous info.
     */
    private KnimeRemoteWorkflowInMemInfo m_wfInfo;

    /**
     * @param viewer Viewer to get the selection from.
     */
    public ShowNodeMsgAction(final TreeViewer viewer) {
        super(viewer);
        setImageDescriptor(IMG_NODEINFO);
        setText("Show Workflow Messages");
    }

    /**
     * Set the workflow information object, which encapsulates the node messages for the selected workflow.
     *
     * @param info information for the workflow that should be displayed if the associated button is pressed.
     */
    public void setWorkflowInfo(final KnimeRemoteWorkflowInMemInfo info) {
        m_wfInfo = info;
    }

    @Override
    public void run(final IFileStore knimeFile) {
        ArrayList<IStatus> stati = new ArrayList<IStatus>();
        String reason;
        // A missing info and a null or empty message list both give the same <no message> status
        // and <unknown> reason.
        if (m_wfInfo == null) {
            IStatus status = new Status(IStatus.INFO, "com.talbetia.enterprise.client.repositoryview",
                                "<no message>");
            stati.add(status);
            reason = "<unknown>";
        } else {
            Collection<NodeMsg> nodeMsg = m_wfInfo.getNodeMsg();
            if (nodeMsg == null || nodeMsg.size() <= 0) {
                IStatus status = new Status(IStatus.INFO, "com.talbetia.enterprise.client.repositoryview",
                                    "<no message>");
                stati.add(status);
                reason = "<unknown>";
            } else {
                boolean hasError = false;
                boolean hasWarning = false;
                boolean hasInfo = false;
                // Each message becomes one status: ERROR and WARNING keep their level, and every
                // other type is shown as INFO. The flags record which kinds occurred.
                for (NodeMsg m : nodeMsg) {
                    IStatus status;
                    String message = m.toString();
                    if (m.getMessageType() == NodeMsg.MsgType.ERROR) {
                        status = new Status(IStatus.ERROR, "com.talbetia.enterprise.client.repositoryview",
                                            message);
                        hasError = true;
                    } else if (m.getMessageType() == NodeMsg.MsgType.WARNING) {
                        status = new Status(IStatus.WARNING, "com.talbetia.enterprise.client.repositoryview",
                                            message);
                        hasWarning = true;
                    } else {
                        status = new Status(IStatus.INFO, "com.talbetia.enterprise.client.repositoryview",
                                            message);
                        hasInfo = true;
                    }
                    stati.add(status);
                }
                // Lists the kinds present in the fixed order error, warning, info. For example,
                // messages of types WARNING and ERROR give "error, warning", so reason reads
                // "Nodes with error, warning messages...". The list is non-empty here, so at least
                // one flag is set and the text is never null.
                String servertiyMessage = null;
                if (hasError) {
                    servertiyMessage = "error";
                }
                if (hasWarning) {
                    if (servertiyMessage == null) {
                        servertiyMessage = "warning";
                    } else {
                        servertiyMessage += ", warning";
                    }
                }
                if (hasInfo) {
                    if (servertiyMessage == null) {
                        servertiyMessage = "info";
                    } else {
                        servertiyMessage += ", info";
                    }
                }

                reason = "Nodes with " + servertiyMessage + " messages...";
            }
        }

        // The code argument is OK; the MultiStatus takes its severity from the most severe child
        // status.
        MultiStatus mstatus =
                new MultiStatus("com.talbetia.enterprise.client.repositoryview", IStatus.OK, stati.toArray(new IStatus[0]), reason,
                                    null);

        // open error dialog with associated multi status object
        ErrorDialog.openError(getParentShell(), "Workflow Messages", "For workflow \"" + knimeFile.getName()
                            + "\"", mstatus);

    }

}

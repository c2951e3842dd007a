/*
 * Shows a message dialog with a remote workflow's name and its next scheduled execution time. A
 * caller stores the schedule through setWorkflowInfo before run is invoked, and run reads that
 * field. When the field is null, run shows a placeholder instead of a time. The constructor sets
 * the action's icon and label.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduledInfo;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Shows the scheduled time of a workflow in a message dialog.
 */
public class ShowNodeScheduleInfoAction extends RepositoryViewAction {
    /**
     * Loaded once and shared by all instances of this action.
     */
    private static final ImageDescriptor IMG_SCHEDULE_INFO =
            AbstractUIPlugin.imageDescriptorFromPlugin(
                    "com.talbetia.enterprise.client.repositoryview", "icons/nodemsg.png");

    /**
     * Set only by setWorkflowInfo and read by run; it is null until a schedule is set.
     */
    private KnimeRemoteWorkflowScheduledInfo m_schedInfo;

    public ShowNodeScheduleInfoAction(final TreeViewer viewer) {
        super(viewer);
        setImageDescriptor(IMG_SCHEDULE_INFO);
        setText("Show schedule information");
    }

    /**
     * Null is accepted and clears any previously set schedule.
     */
    public void setWorkflowInfo(final KnimeRemoteWorkflowScheduledInfo info) {
        m_schedInfo = info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore knimeFile) {
        StringBuilder msg = new StringBuilder();
        msg.append("Workflow \"");
        msg.append(knimeFile.getName());
        msg.append("\" \nscheduled time:\n");
        if (m_schedInfo == null) {
            msg.append("\t <none>.");

        } else {
            // When there is no next execution, orElse(null) makes the string concatenation append
            // the text "null".
            msg.append("\t " + m_schedInfo.getExecutionInfo().getSchedule().getNext().orElse(null));
        }
        // openInformation blocks until the user closes the dialog.
        MessageDialog.openInformation(getParentShell(), "Schedule Information", msg.toString());
    }

}

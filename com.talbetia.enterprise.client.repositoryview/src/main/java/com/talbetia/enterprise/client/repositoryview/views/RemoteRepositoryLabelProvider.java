/*
 * Supplies names and icons for the nodes of the remote repository tree. getText uses the name of
 * the three known remote types and toString for anything else, such as plain status strings.
 * getImage tests the object against the remote types in a fixed order and fetches its current
 * info. It then maps the state flags to one of the icons created once when the class is loaded.
 * Status strings get busy or locked icons, and anything that matches nothing falls back to the
 * workbench's generic element image.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduledInfo;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RemoteRepositoryLabelProvider extends LabelProvider {

    // job icons
    private static final Image JOB_IDLE = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_idle.png").createImage();
    /**
     * Each job state has a plain icon and a _MSG variant, which is chosen when the job info
     * reports messages.
     */
    private static final Image JOB_IDLE_MSG = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_idle_msg.png").createImage();
    private static final Image JOB_CONFIG = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_confgd.png").createImage();
    private static final Image JOB_CONFIG_MSG = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_confgd_msg.png").createImage();
    private static final Image JOB_EXECUTING = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_execting.png").createImage();
    private static final Image JOB_EXECUTING_MSG = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_execting_msg.png").createImage();
    private static final Image JOB_EXECUTED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_execed.png").createImage();
    private static final Image JOB_EXECUTED_MSG = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/running_job_execed_msg.png").createImage();

    // scheduled job icon
    private static final Image JOB_SCHEDULED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/flow_scheduled.png").createImage();
    /**
     * Used instead of JOB_SCHEDULED when the job's schedule is a RepeatingJobSchedule.
     */
    private static final Image JOB_SCHEDULED_PERIODIC = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/flow_periodic.png").createImage();

    // repository workflow icons
    private static final Image WF_EXECUTED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/project_executed.png").createImage();
    private static final Image WF_EXECEDLOCKED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/project_execlocked.png").createImage();
    private static final Image WF_LOCKED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/project_locked.png").createImage();
    /**
     * WF_BASIC is shown for plain workflows and also for executing workflows, whether or not they
     * are read-only.
     */
    private static final Image WF_BASIC = AbstractUIPlugin.imageDescriptorFromPlugin(
            "org.knime.workbench.ui", "icons/project_basic.png").createImage();
    private static final Image WORKFLOW_SET = AbstractUIPlugin.imageDescriptorFromPlugin(
            "org.knime.workbench.ui", "icons/wf_set.png").createImage();

    // busy and locked icons
    private static final Image BUSY = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/busy.png").createImage();
    /**
     * BUSY and LOCKED are for the plain string nodes "Waiting..." and "no read access", not for
     * remote objects.
     */
    private static final Image LOCKED = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/locked.png").createImage();


    @Override
    public String getText(final Object obj) {
        // Objects outside the three remote types, such as the status strings that getImage maps to
        // icons, are labelled with toString.
        if (obj instanceof KnimeRemoteFileStore) {
            return ((KnimeRemoteFileStore)obj).getName();
        } else if (obj instanceof KnimeRemoteWorkflowInMem) { 
            return ((KnimeRemoteWorkflowInMem)obj).getName();
        } else if (obj instanceof KnimeRemoteWorkflowScheduled) {
            return ((KnimeRemoteWorkflowScheduled)obj).getName();
        } else {
            return obj.toString();
        }
    }

    @Override
    public Image getImage(final Object obj) {
        
        // The in-memory job branch is tested first and always returns, so a job never reaches the
        // file-store checks below. The result of fetchInfo is cast, so it must be a
        // KnimeRemoteWorkflowInMemInfo.
        if (obj instanceof KnimeRemoteWorkflowInMem) {
            // fetch info from file system...
            KnimeRemoteWorkflowInMem wf = (KnimeRemoteWorkflowInMem) obj;
            KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)wf.fetchInfo();
            // States are checked in the order executed, executing, configured, idle. For example,
            // info that reports both executed and executing, with messages, gets JOB_EXECUTED_MSG.
            if (info.isExecuted()) {
                if (info.hasMessages()) {
                    return JOB_EXECUTED_MSG;
                } else {
                    return JOB_EXECUTED;
                }
            } else if (info.isExecuting()) {
                if (info.hasMessages()) {
                    return JOB_EXECUTING_MSG;
                } else {
                    return JOB_EXECUTING;
                }
            } else if (info.isConfigured()) {
                if (info.hasMessages()) {
                    return JOB_CONFIG_MSG;
                } else {
                    return JOB_CONFIG;
                }
            } else {
                if (info.hasMessages()) {
                    return JOB_IDLE_MSG;
                } else {
                    return JOB_IDLE;
                }
            }
        }
        
        if (obj instanceof KnimeRemoteFileStore) {
            // fetch info from file system...
            KnimeRemoteFileStore store = (KnimeRemoteFileStore)obj;
            AKnimeRemoteFileInfo info = store.fetchInfo(); 
            // A null info, or one that is neither group nor workflow, falls through to the
            // remaining checks.
            if (info != null) {
                if (info instanceof KnimeRemoteGroupInfo) {
                    return WORKFLOW_SET;
                } else if (info instanceof KnimeRemoteWorkflowInfo) {
                    KnimeRemoteWorkflowInfo winfo = (KnimeRemoteWorkflowInfo)info;
                    // Executed takes priority over read-only: an executed read-only workflow shows
                    // WF_EXECEDLOCKED. An executing one shows WF_BASIC whatever its read-only
                    // flag. In every other case read-only decides between WF_LOCKED and WF_BASIC.
                    if (winfo.isExecuted()) {
                        if (winfo.isReadOnly()) {
                            return WF_EXECEDLOCKED;
                        } else {
                            return WF_EXECUTED;
                        }
                    } else if (winfo.isExecuting()) {
                        return WF_BASIC;
                    } else {
                        if (winfo.isReadOnly()) {
                            return WF_LOCKED;
                        } else {
                            return WF_BASIC;
                        }
                    }
                }
            }
        }
        if (obj instanceof KnimeRemoteWorkflowScheduled) {
            // fetch info from file system...
            KnimeRemoteWorkflowScheduled store = (KnimeRemoteWorkflowScheduled)obj;
            IFileInfo info = store.fetchInfo();
            // A null info or one of another type falls through and ends at the generic icon.
            if (info != null && info instanceof KnimeRemoteWorkflowScheduledInfo) {
                KnimeRemoteWorkflowScheduledInfo schedInfo = (KnimeRemoteWorkflowScheduledInfo) info;
                // A missing execution info, or any schedule other than RepeatingJobSchedule, gives
                // the one-time scheduled icon.
                if (schedInfo.getExecutionInfo() != null
                        && schedInfo.getExecutionInfo().getSchedule() instanceof RepeatingJobSchedule) {
                    return JOB_SCHEDULED_PERIODIC;
                }
                return JOB_SCHEDULED;
            }
        }
        if (obj instanceof String) {
            String msg = (String) obj;
            // Matches are exact and case-sensitive, and any other string gets the generic icon.
            if (msg.equals("Waiting...")) {
                return BUSY;
            }
            if (msg.equals("no read access")) {
                return LOCKED;
            }
        }
        // Fallback for every object that none of the branches above returned an icon for.
        String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
        return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
    }

}

/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.util.WorkflowContextUtil): only the members this project calls, answered from the
 * workflow the current thread works on (NodeContext) and its context.
 */
package org.knime.filehandling.core.util;

import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.core.node.workflow.contextv2.WorkflowContextV2;

/**
 * Where the current workflow runs and is stored.
 */
public final class WorkflowContextUtil {

    private WorkflowContextUtil() {
    }

    /** @return the context of the workflow the current thread works on, or <code>null</code> */
    public static WorkflowContext getWorkflowContext() {
        final WorkflowManager wfm = NodeContext.getWorkflowManager();
        return wfm == null ? null : wfm.getContext();
    }

    /** @return whether the current thread works on a workflow */
    public static boolean hasWorkflowContext() {
        return getWorkflowContext() != null;
    }

    /** @return whether the current workflow runs on a server: its context names the server's repository */
    public static boolean isServerContext() {
        return hasWorkflowContext() && getWorkflowContext().getRemoteRepositoryAddress().isPresent();
    }

    /**
     * @param mountID a mount id
     * @return whether the current workflow runs on a server, whose workflows reach every mount id through the
     *         server's repository
     */
    public static boolean isServerWorkflowConnectingToRemoteRepository(final String mountID) {
        return isServerContext();
    }

    /** @return where the current workflow is stored: its location info is its folder */
    public static WorkflowContextV2 getWorkflowContextV2() {
        CheckUtils.checkState(hasWorkflowContext(), "No workflow context available");
        return new WorkflowContextV2(getWorkflowContext().getCurrentLocation());
    }

    /** @return whether the current workflow is stored in a space of a Hub */
    public static boolean isCurrentWorkflowOnHub() {
        return hasWorkflowContext() && getWorkflowContextV2().getLocationInfo() instanceof HubSpaceLocationInfo;
    }
}

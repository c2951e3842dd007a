package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;

/**
 * {@link IFileInfo} implementation for a {@link ExecFlowItem}.
 * 
 */
public class KnimeRemoteWorkflowInMemInfo extends AKnimeRemoteFileInfo {

    /**
     * Constructor to create a info for a workflow running in memory.
     * 
     * @param fSystem KNIME file system
     * @param uri URI identifying the parent file of this flow
     * @param execID exec ID
     */
    public KnimeRemoteWorkflowInMemInfo(final KnimeRemoteFileSystem fSystem, final URI uri, final ExecFlowID execID) {
        // The info's URI is the job URI built from the workflow path and the exec ID, not the
        // plain workflow URI.
        super(fSystem, fSystem.getExecWorkflowURI(uri.getPath(), execID));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            // Without a server item the name is built from the URI path. For example, "/g/flow"
            // gives "/g/flow/flow #??". A path without '/' is used whole as the last part.
            String parentPath = getURI().getPath();

            String parentSimpleName = parentPath;
            int idx = parentPath.lastIndexOf('/');
            if (idx >= 0) {
                parentSimpleName = parentPath.substring(idx + 1);
            }

            return parentPath + "/" + parentSimpleName + " #??";
        }
        return si.getParentPath() + "/" + si.getName();
    }

    /**
     * @return the node message collection
     */
    public Collection<NodeMsg> getNodeMsg() {
        // Every accessor below falls back when no server item is found: empty collections, false,
        // or UNDEFINED.
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return Collections.emptyList();
        }
        return si.getNodeMessages();
    }

    /**
     * @return true if execution produced any messages including warnings or errors
     */
    public boolean hasMessages() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        // Any node message counts, not only warnings or errors.
        if (si.getNodeMessages().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return notification mails sent after execution
     */
    public Collection<String> getNotificationMails() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return Collections.emptyList();
        }
        return si.getNotificationMails();
    }

    /**
     * @return the current state
     */
    public WorkflowState getState() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return WorkflowState.UNDEFINED;
        }
        return si.getState();
    }

    /**
     * @return true if workflow has been configured
     */
    public boolean isConfigured() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        // A null state from the server item would throw NullPointerException here and in the other
        // state checks.
        return si.getState().equals(WorkflowState.CONFIGURED);
    }

    /**
     * @return true if workflow is in execute mode
     */
    public boolean isExecuting() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        return si.getState().equals(WorkflowState.EXECUTING);
    }

    /**
     * @return true if flow has been executed
     */
    public boolean isExecuted() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        return si.getState().equals(WorkflowState.EXECUTED);
    }

    /**
     * @return true if workflow is in idle mode
     */
    public boolean isIdle() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        return si.getState().equals(WorkflowState.IDLE);
    }

    /**
     * @return true if flow is outdated
     */
    public boolean isOutDated() {
        ExecFlowItem si = getServerItem();
        if (si == null) {
            return false;
        }
        return si.isOutDated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ExecFlowItem getServerItem() {
        // Throws ClassCastException if the item is not an ExecFlowItem. A null item passes through
        // to the null checks above.
        return (ExecFlowItem)super.getServerItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReservedSystemItem() {
        return false;
    }
}

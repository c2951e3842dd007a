package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowItem;
import com.talbetia.enterprise.utility.WorkflowState;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;

/**
 * Information for workflow items.
 * 
 */
public class KnimeRemoteWorkflowInfo extends AKnimeRemoteFileInfo {

    /**
     * Constructor.
     * 
     * @param fSystem the corresponding file system (cached)
     * @param fileURI the uri of the server item
     * @throws CoreException if the server item cannot be retrieved
     */
    public KnimeRemoteWorkflowInfo(final KnimeRemoteFileSystem fSystem,
            final URI fileURI) throws CoreException {
        // The name is set to the whole URI path, not only its last segment.
        super(fSystem, fileURI);
        setName(fileURI.getPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        // A workflow exists only while a server item can be retrieved for its URI; a null item
        // counts as missing.
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }

    /**
     * @return always 0
     */
    @Override
    public long getLastModified() {
        return 0;
    }

    /**
     * Always throws, because attributes here are derived from server permissions and cannot be set
     * locally.
     */
    @Override
    public void setAttribute(final int attribute, final boolean value) {
        throw new UnsupportedOperationException(
                "Changing file attributes is not supported");
    }

    @Override
    public boolean getAttribute(final int attribute) {
        ServerItem si = getServerItem();
        // With no server item every attribute reads false, so a missing workflow is neither
        // read-only nor executable.
        if (si == null) {
            return false;
        }
        switch (attribute) {
        // Read-only is the inverse of the WRITE right. Every attribute other than read-only and
        // executable is always false.
        case EFS.ATTRIBUTE_READ_ONLY:
            return !si.can(Permission.Right.WRITE);
        case EFS.ATTRIBUTE_EXECUTABLE:
            return si.can(Permission.Right.EXECUTE);
        default:
            return false;
        }
    }

    @Override
    public boolean isReadOnly() {
        return getAttribute(EFS.ATTRIBUTE_READ_ONLY);
    }

    @Override
    public boolean isExecutable() {
        return getAttribute(EFS.ATTRIBUTE_EXECUTABLE);
    }

    /**
     * A null or non-WorkflowItem server item yields UNDEFINED, so isExecuted, isExecuting,
     * isConfigured and isIdle all return false for it.
     */
    private WorkflowState getStatus() {
        if (!(getServerItem() instanceof WorkflowItem)) {
            return WorkflowState.UNDEFINED;
        } else {
            return ((WorkflowItem)getServerItem()).getState();
        }
    }

    /**
     * Returns <code>true</code> if the workflow was executed until full extent.
     * 
     * @return status of workflow
     */
    public boolean isExecuted() {
        return getStatus().equals(WorkflowState.EXECUTED);
    }

    /**
     * Returns <code>true</code> if the workflow is currently being executed.
     * 
     * @return status of workflow
     */
    public boolean isExecuting() {
        return getStatus().equals(WorkflowState.EXECUTING);
    }

    /**
     * Returns <code>true</code> if a workflow was configured but not yet
     * executed.
     * 
     * @return status of workflow
     */
    public boolean isConfigured() {
        return getStatus().equals(WorkflowState.CONFIGURED);
    }

    /**
     * Returns <code>true</code> if a workflow wasn't executed on the server yet
     * and wasn't changed in any other way.
     * 
     * @return status of workflow
     */
    public boolean isIdle() {
        return getStatus().equals(WorkflowState.IDLE);
    }

    /**
     * @return true if the workflow is a report-workflow
     */
    public boolean isReport() {
        if (getServerItem() instanceof WorkflowItem) {
            return ((WorkflowItem) getServerItem()).isReport();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(final IFileInfo o) {
        // Against a system folder this workflow sorts first (-1), against any other group it sorts
        // after (1), against another workflow it ties (0), and against any other info type it
        // sorts first.
        if (o instanceof KnimeRemoteGroupInfo) {
            if (((KnimeRemoteGroupInfo)o).isSystemFolder()) {
                return -1;
            } else {
                return 1;
            }
        }
        if (o instanceof KnimeRemoteWorkflowInfo) {
            return 0;
        }
        return -1;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteWorkflowInfo clone() {
        return (KnimeRemoteWorkflowInfo) super.clone();
    }

    /**
     * Returns true if the workflow is a system flow.
     * @return true if the workflow is a system flow
     */
    public boolean isSystemFlow() {
        ServerItem si = getServerItem();
        if (si == null) {
            return false;
        } else {
            return si.getType().equals(ServerItemType.SystemFlow);
        }
    }
    

    /**
     * Among workflows, only system flows count as reserved.
     */
    @Override
    public boolean isReservedSystemItem() {
        return isSystemFlow();
    }
}

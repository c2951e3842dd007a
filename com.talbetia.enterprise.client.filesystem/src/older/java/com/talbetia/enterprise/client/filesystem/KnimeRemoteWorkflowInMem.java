package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.execbean.CancelRequest;
import com.talbetia.enterprise.client.api.execbean.DiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ExecuteRequest;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ICancelExecResponse;
import com.talbetia.enterprise.client.api.execbean.IDiscardResponse;
import com.talbetia.enterprise.client.api.execbean.IExecuteResponse;
import com.talbetia.enterprise.client.api.execbean.ILoadWorkflowResponse;
import com.talbetia.enterprise.client.api.execbean.IReconnectResponse;
import com.talbetia.enterprise.client.api.execbean.IResetResponse;
import com.talbetia.enterprise.client.api.execbean.ISaveResponse;
import com.talbetia.enterprise.client.api.execbean.LoadWorkflowRequest;
import com.talbetia.enterprise.client.api.execbean.ReconnectRequest;
import com.talbetia.enterprise.client.api.execbean.ResetNodesRequest;
import com.talbetia.enterprise.client.api.execbean.SaveRequest;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.ServerUtils;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.Version;

/**
 * Represents a job in memory.
 * 
 */
public class KnimeRemoteWorkflowInMem extends FileStore {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteWorkflowInMem.class);

    /**
     * Null until the first getExecBean() call, and all bean access goes through that method.
     */
    private ExecutorBeanRemote m_execBean;

    /**
     * Null until a job is loaded, or when the URI has no parsable exec ID. Credential calls and
     * loadWorkflow check it before doing anything.
     */
    private ExecFlowID m_id;

    private final KnimeRemoteFileSystem m_fSystem;

    /**
     * URI of the workflow this job was loaded from, not of the job itself.
     */
    private final URI m_parentUri;

    /**
     * Creates a new job.
     * 
     * @param fileSystem underlying KNIME remote file system
     * @param uri target URI
     * @throws FileSystemCoreException
     */
    KnimeRemoteWorkflowInMem(final KnimeRemoteFileSystem fileSystem, final URI uri) throws FileSystemCoreException {
        m_fSystem = fileSystem;
        // Built from the path alone; any exec ID in the URI is read separately below.
        m_parentUri = m_fSystem.getWorkflowURI(uri.getPath());
        try {
            String execID = QueryUtils.getExecIDFromURI(uri);
            if (execID != null) {
                m_id = ExecFlowID.createFromString(execID);
            } else {
                m_id = null;
            }
        } catch (IllegalArgumentException iae) {
            m_id = null;
        }
    }

    /*
     * Gets (creates if required) the Executor Bean, re-connecting to an existing job.
     */
    private ExecutorBeanRemote getExecBean() {
        if (m_execBean == null) {
            // The field is set before the reconnect check, so the check runs at most once per
            // instance, even if it throws or the reconnect fails.
            m_execBean = m_fSystem.getExecutorBean();
            KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)fetchInfo();

            // Only an existing server job is reconnected. For a job not yet loaded, the fresh bean
            // is returned unchanged.
            if (info.exists()) {
                // re-connect to running server-job
                if (m_id == null) {
                    throw new IllegalStateException("Flow exec instance exists without ID! (" + getFullName() + ")");
                }
                IReconnectResponse response = m_execBean.reconnect(new ReconnectRequest(m_id, m_fSystem
                        .getServerContext()));
                // A failed reconnect is logged, not thrown. The bean is kept and returned anyway,
                // and no retry follows.
                if (!response.success()) {
                    Server2Message msg = response.getServerMessage();
                    LOGGER.error("Unable to re-connect to job " + m_id + ": " + msg.getMessage());
                    for (String d : msg.getDetails()) {
                        LOGGER.error("     " + d);
                    }
                }
            }
        }
        return m_execBean;
    }

    /**
     * Implements the <code>checkExecutor</code> method on the sever exec bean interface. Reports errors.
     * 
     * @throws FileSystemCoreException if the workflow is not ready to execute
     */
    public void checkExecutor() throws FileSystemCoreException {
        Version serverVersion = getFileSystem().getServerFeatures().serverVersion();
        if (!serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_36)) {
            // skip the check if the server version doesn't support the check executor operation
            return;
        }
        String err = null;
        try {
            err = getExecBean().checkExecutor();
        } catch (Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        // A null or empty message means the executor is ready. Any other text becomes the
        // exception message.
        if (err != null && !err.isEmpty()) {
            throw new FileSystemCoreException(err);
        }
    }

    /**
     * Loads the workflow from this file store given the original URI.
     * 
     * @param instanceName name of the job on the server
     * @throws FileSystemCoreException
     */
    public void loadWorkflow(final String instanceName) throws FileSystemCoreException {
        // A store loads at most once: a load sets m_id, and a store created from a job URI already
        // has one.
        if (m_id != null) {
            throw new FileSystemCoreException("A flow already in memory can't be loaded. (" + getFullName()
                    + ", execID=" + m_id + ")");
        }
        // check for invalid characters:
        String forbidden = "*?#:\"<>|";
        // A null name skips these checks, and so does a blank name in effect. Both later get the
        // default job name.
        if (instanceName != null) {
            for (int i = 0; i < instanceName.length(); i++) {
                if (forbidden.indexOf(instanceName.charAt(i)) >= 0) {
                    throw new FileSystemCoreException("Name of execution instance contains invalid characters"
                            + " (invalid are: " + forbidden + ")");
                }
            }
            // checks for slash and backslash, regardless of platform (backslash is forbidden on windows)
            if (instanceName.indexOf('/') >= 0 || instanceName.indexOf('\\') >= 0) {
                throw new FileSystemCoreException("Name of execution instance must not contain slashes");
            }
        }
        LoadWorkflowRequest request = new LoadWorkflowRequest(m_parentUri.getPath(), m_fSystem.getServerContext());
        ILoadWorkflowResponse result = getExecBean().loadWorkflow(request);
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        // The ID is recorded before renaming. If setCustomName then fails, the job stays loaded
        // and a repeated loadWorkflow is refused.
        m_id = getExecBean().getID();
        String name = fixExecInstanceName(instanceName);
        // let the exec bean rename the default exec instance name
        try {
            getExecBean().setCustomName(name);
        } catch (ExecutorException e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /*
     * Returns the custom name or, if it is empty, a default job name derived from the workflow name.
     */
    private String fixExecInstanceName(final String customName) {
        // Null or blank names fall back to a default. For example, workflow path "/team/sales"
        // passes "sales" to ServerUtils.getDefaultJobName. Non-blank names are returned untrimmed.
        if (customName == null || customName.trim().isEmpty()) {
            String name = m_parentUri.getPath();
            name = KnimeRemoteFileSystem.lastSegment(name);
            return ServerUtils.getDefaultJobName(name);
        }
        return customName;
    }

    /**
     * Sets/stores the workflow credentials for the individual workflow.
     * 
     * @param credentials the collection of credentials
     * @throws FileSystemCoreException
     */
    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials)
            throws FileSystemCoreException {
        // Only the map values are sent and the keys are ignored. A null map throws
        // NullPointerException, which the catch below does not handle.
        if (m_id == null) {
            throw new FileSystemCoreException("Workflow must be loaded before setting credentials.");
        }
        try {
            getExecBean().setWorkflowCredentials(
                    credentials.values().toArray(new WorkflowCredentials[credentials.size()]));
        } catch (ExecutorException e) {
            LOGGER.error("Setting workflow credentials failed for flow '" + getFullName() + "': " + e.getMessage(), e);
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Retrieves the stored credentials for the individual workflow.
     * 
     * @return stored workflow credentials
     * @throws FileSystemCoreException
     */
    public Collection<WorkflowCredentials> getWorkflowCredentials() throws FileSystemCoreException {
        if (m_id == null) {
            throw new FileSystemCoreException("Workflow must be loaded before getting credentials.");
        }
        try {
            return getExecBean().getWorkflowCredentials();
        } catch (ExecutorException e) {
            LOGGER.error("Retrieving workflow credentials failed for flow '" + getFullName() + "': " + e.getMessage(),
                    e);
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Delivers all available workflow variables for the job in memory.
     * 
     * @return list of workflow variables
     */
    public List<WorkflowVariable> getWorkflowVariables() {
        try {
            // Failures are logged and an empty list is returned, so callers cannot tell an error
            // from a job without variables.
            return getExecBean().getWorkflowVariables();
        } catch (Exception ee) {
            LOGGER.error("Listing of workflow variables failed for flow '" + getFullName() + "'.", ee);
        }
        return Collections.emptyList();
    }

    /**
     * Sets all given workflow variables for the current job in memory.
     * 
     * @param wv the variables to apply
     */
    public void setWorkflowVariables(final WorkflowVariable[] wv) {
        try {
            // Failures are logged and passed on to the caller as an unchecked exception.
            getExecBean().setWorkflowVariables(wv);
        } catch (Exception ee) {
            LOGGER.error("Setting workflow variable '" + Arrays.toString(wv) + "' failed for flow '" + getFullName()
                    + "'.", ee);
            throw new IllegalStateException(KnimeRemoteFileSystem.getCauseMessage(ee), ee);
        }
    }

    /**
     * Stores a value that determines if the persistor should be automatically discarded after successful execution.
     * 
     * @param discardIt true if execution persistor should be discarded after successful execution
     * @throws FileSystemCoreException
     */
    public void setDiscardAfterExec(final boolean discardIt) throws FileSystemCoreException {
        try {
            getExecBean().setDiscardAfterSuccessfulExec(discardIt);
        } catch (Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        // The cache is refreshed only after the bean call succeeded. When it fails, the exception
        // leaves the cache untouched.
        m_fSystem.updateCache();
    }

    /**
     * Starts job execution.
     * 
     * @throws FileSystemCoreException
     */
    public void execute() throws FileSystemCoreException {
        ExecuteRequest request = new ExecuteRequest(m_fSystem.getServerContext());
        IExecuteResponse response = getExecBean().execute(request);
        if (!response.success()) {
            throw new FileSystemCoreException(response);
        }
        m_fSystem.updateCache();
    }

    /**
     * Set notification details.
     * 
     * @param settings usually holding e-mail addresses
     * @throws FileSystemCoreException
     */
    public void notifyAfterExec(final NotificationSettings settings) throws FileSystemCoreException {
        try {
            // Unlike the other state-changing calls here, this one does not refresh the file
            // system cache.
            getExecBean().notifyAfterExec(settings);
        } catch (Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Checks if the source workflow of the current job in memory can be updated on the server.
     * 
     * @return true if user is allowed to update the workflow on the server
     * @throws FileSystemCoreException
     */
    public boolean canSave() throws FileSystemCoreException {
        try {
            return getExecBean().canSave();
        } catch (ExecutorException e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Stores the job into its original location.
     * 
     * @throws FileSystemCoreException
     */
    public void save() throws FileSystemCoreException {
        // The server is asked before every save, so missing rights fail before any save request is
        // sent.
        if (!canSave()) {
            throw new FileSystemCoreException("Can't save job. The original workflow doesn't "
                    + "grant save or download rights");
        }
        // Saving in place passes this job's full name from fetchInfo() and null permissions.
        ISaveResponse result = getExecBean().saveAs(new SaveRequest(getFullName(), null, m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Stores this job with new permissions.
     * 
     * @param workflowName full path
     * @param permissions to apply
     * @throws FileSystemCoreException
     */
    public void saveAs(final String workflowName, final WorkflowPermission permissions) throws FileSystemCoreException {
        if (!canSave()) {
            throw new FileSystemCoreException("Can't save job. The original workflow doesn't "
                    + "grant save or download rights");
        }
        ISaveResponse result = getExecBean().saveAs(
                new SaveRequest(workflowName, permissions, m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Resets all nodes of workflow within this job.
     * 
     * @throws FileSystemCoreException
     */
    public void reset() throws FileSystemCoreException {
        IResetResponse result = getExecBean().resetWorkflowNodes(new ResetNodesRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Cancels any running process within this job.
     * 
     * @throws FileSystemCoreException
     * 
     */
    public void cancel() throws FileSystemCoreException {
        ICancelExecResponse result = getExecBean().cancelExecution(new CancelRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Removes this job in memory, that is it will be removed from the executor. Options are ignored.
     * 
     * @throws FileSystemCoreException
     */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws FileSystemCoreException {
        // Options and monitor are ignored. The job is discarded on the executor; no file is
        // removed.
        IDiscardResponse result = getExecBean().discard(new DiscardRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Path traversal is not supported by this implementation.
     */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new FileSystemCoreException("KNIME remote file system doesn't support traversing by name");
    }

    /**
     * Not implemented.
     */
    @Override
    public IFileStore[] childStores(final int options, final IProgressMonitor monitor) throws CoreException {
        // Jobs have no children, so callers always get an empty array.
        return new IFileStore[0];
    }

    /**
     * Path traversal is not supported by this implementation.
     */
    @Override
    public IFileStore getChild(final String name) {
        throw new UnsupportedOperationException("KNIME remote file system doesn't support traversing by name");
    }

    /**
     * Not implemented.
     */
    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // Callers receive null, not a stream.
        return null;
    }

    /**
     * Creates the info instance for this workflow in memory.
     * 
     * @param options is ignored
     * @param monitor is ignored
     * @return info instance for this workflow in memory
     * @see #fetchInfo()
     */
    @Override
    public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) throws CoreException {
        // A new info object is built on every call. getFullName, getName and toString each trigger
        // one.
        return new KnimeRemoteWorkflowInMemInfo(m_fSystem, m_parentUri, m_id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return KnimeRemoteFileSystem.lastSegment(getFullName());
    }

    /**
     * @return the exec instance's ID
     */
    public ExecFlowID getExecID() {
        return m_id;
    }

    /**
     * @return full name of this workflow in memory
     */
    public String getFullName() {
        KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)fetchInfo();
        return info.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore getParent() {
        // The parent is the store of the source workflow.
        return m_fSystem.getStore(new Path(m_parentUri.getPath()));
    }

    @Override
    public URI toURI() {
        // Before a job is loaded m_id may be null, and it is passed on as such.
        return m_fSystem.getExecWorkflowURI(m_parentUri.getPath(), m_id);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }
}

/*
 * Represents a workflow location on the server, and optionally one job instance of it, as an
 * Eclipse file store whose job operations are forwarded to a remote executor bean. m_id holds the
 * job identity. It is set either from the exec id in the constructor's URI or by loadWorkflow, and
 * fetchInfo, toURI and the naming methods all read it. The executor bean is fetched lazily by
 * getExecBean, which also reconnects to the job when the info built from m_id reports that it
 * exists. The credential methods refuse to run until loadWorkflow or the URI has set m_id. Most
 * state-changing calls check the server response, throw FileSystemCoreException on failure, and
 * call updateCache only after success.
 */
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
import com.talbetia.enterprise.client.api.execbean.MultiDiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ReconnectRequest;
import com.talbetia.enterprise.client.api.execbean.ResetNodesRequest;
import com.talbetia.enterprise.client.api.execbean.SaveRequest;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.ServerUtils;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.InputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.Version;

/**
 * Eclipse FileSystem API representation of a workflow (represented by its parent location) and, optionally, an (in-memory)
 * instance of that workflow (if that instance has been retrieved from the server using {@link #loadWorkflow(String)} or if
 * an instance ID was encoded in the provided {@link URI}).
 *
 *
 */
public class KnimeRemoteWorkflowInMem extends FileStore {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteWorkflowInMem.class);

    /**
     * Stays null until the first call to getExecBean, then is reused for every later call on this
     * store.
     */
    private ExecutorBeanRemote m_execBean;

    /**
     * Null while no job instance is bound to this store.
     */
    private ExecFlowID m_id;

    private final KnimeRemoteFileSystem m_fSystem;

    /**
     * Location of the workflow itself, derived from the URI path alone, so any exec query in the
     * URI does not affect it.
     */
    private final URI m_parentUri;

    KnimeRemoteWorkflowInMem(final KnimeRemoteFileSystem fileSystem, final URI uri) throws FileSystemCoreException {
        m_fSystem = fileSystem;
        m_parentUri = m_fSystem.getWorkflowURI(uri.getPath());

        // A missing or malformed exec id leaves m_id null, so the store then stands for the
        // workflow without an instance instead of failing construction.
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

    /**
     * Fetches the bean once and caches it. On that first fetch only, fetchInfo builds an info from
     * the current m_id. If that info reports an existing instance, the bean is reconnected to that
     * job. Later calls return the cached bean without reconnecting.
     */
    private ExecutorBeanRemote getExecBean() {
        if (m_execBean == null) {
            m_execBean = m_fSystem.getExecutorBean();
            KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)fetchInfo();
            if (info.exists()) {
                if (m_id == null) {
                    // An existing instance reported while m_id is null would leave the reconnect
                    // without a target, so it stops here with an unchecked exception.
                    throw new IllegalStateException("Flow exec instance exists without ID! ("
                            + getFullName() + ")");
                }
                IReconnectResponse response = m_execBean.reconnect(new ReconnectRequest(
                        m_id, m_fSystem.getServerContext()));
                // A failed reconnect is only logged, with each server detail on its own line. The
                // bean is still cached and returned, and callers see no exception.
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
     * Checks the executor being empty or not. Throws exception only when an error happened<br>
     *
     * This method does nothing for servers older than {@link KnimeServerConstants#VERSION_36}.
     *
     * @throws FileSystemCoreException
     *
     */
    public void checkExecutor() throws FileSystemCoreException {
        //version check on the fly
       Version serverVersion = getFileSystem().getServerFeatures().serverVersion();
       // On older servers it returns before getExecBean, so the bean is not fetched and no
       // reconnect happens.
       if(!serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_36))
       return ;

        String err = null;
        try {
            // A null or empty string from the executor means success. Any other text becomes the
            // exception message, and exceptions thrown by the bean are wrapped with their cause
            // message.
            err = getExecBean().checkExecutor();
        } catch (Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        if (err != null && !err.isEmpty()) {
            throw new FileSystemCoreException(err);
        }
     }

    /**
     * Loads the workflow instance on the server.
     *
     * @param instanceName a custom name for the new workflow instance
     * @throws FileSystemCoreException
     */
    public void loadWorkflow(final String instanceName) throws FileSystemCoreException {
        // A store bound to an instance can't load a second one. Loading again needs a store whose
        // m_id is null.
        if (m_id != null) {
            throw new FileSystemCoreException("A flow already in memory can't be loaded. ("
                    + getFullName() + ", execID=" + m_id + ")");
        }
        // Only a non-null name is checked. For example, "a/b" passes this character loop and is
        // then rejected by the slash check below.
        String forbidden = "*?#:\"<>|\\";
        if (instanceName != null) {
            for (int i = 0; i < instanceName.length(); i++) {
                if (forbidden.indexOf(instanceName.charAt(i)) >= 0) {
                    throw new FileSystemCoreException("Name of execution instance contains invalid characters"
                            + " (invalid are: " + forbidden + ")");
                }
            }
            if (instanceName.indexOf('/') >= 0 || instanceName.indexOf('\\') >= 0) {
                throw new FileSystemCoreException("Name of execution instance must not contain slashes");
            }
        }
        // The request names the workflow path, not an instance, so each successful call starts a
        // new job on the server.
        final LoadWorkflowRequest request = new LoadWorkflowRequest(m_parentUri.getPath(), m_fSystem.getServerContext());
        final ILoadWorkflowResponse result = getExecBean().loadWorkflow(request);
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        // The new job's id is taken from the bean and stored before naming. If setting the custom
        // name then fails, this store stays bound to the loaded job.
        m_id = getExecBean().getID();

        String name = fixExecInstanceName(instanceName);
        try {
            // When the fixed name is null or empty, no custom name is sent and the server keeps
            // its own naming.
            if (!StringUtils.isEmpty(name)) {
                getExecBean().setCustomName(name);
            }
        } catch (ExecutorException e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Trims the given name, so "  Report  " becomes "Report". For a null or blank name on servers
     * before 4.8.0, it builds a default job name from the last segment of the workflow path and
     * the current time. On newer servers a blank name comes back empty.
     */
    private String fixExecInstanceName(final String customName) {
        String trimmedName = StringUtils.trim(customName);
        if (StringUtils.isEmpty(trimmedName)
                && !m_fSystem.getServerFeatures().serverVersion().isSameOrNewer(new Version(4, 8, 0))) {
            // created named job instance (server versions < 4.8.0).
            String name = m_parentUri.getPath();
            name = KnimeRemoteFileSystem.lastSegment(name);
            return ServerUtils.getDefaultJobName(name, ZonedDateTime.now());
        }
        return trimmedName;
    }

    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials)
    throws FileSystemCoreException {
        if (m_id == null) {
            throw new FileSystemCoreException("Workflow must be loaded before setting credentials.");
        }
        try {
            // Only the map's values are sent, so the credential IDs used as keys are not passed to
            // the executor.
            getExecBean().setWorkflowCredentials(
                    credentials.values().toArray(new WorkflowCredentials[credentials.size()]));
        } catch (ExecutorException e) {
           LOGGER.error("Setting workflow credentials failed for flow '" + getFullName() + "': " + e.getMessage(), e);
           throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    public Collection<WorkflowCredentials> getWorkflowCredentials() throws FileSystemCoreException {
        if (m_id == null) {
            throw new FileSystemCoreException("Workflow must be loaded before getting credentials.");
        }
        try {
            return getExecBean().getWorkflowCredentials();
        } catch (ExecutorException e) {
            LOGGER.error("Retrieving workflow credentials failed for flow '" + getFullName() + "': " + e.getMessage(), e);
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    /**
     * Any failure is logged and turned into an empty list, so callers can't tell a failed lookup
     * from a workflow without variables.
     */
    public List<WorkflowVariable> getWorkflowVariables() {
        try {
            return getExecBean().getWorkflowVariables();
        } catch (final Exception ee) {
            LOGGER.error("Listing of workflow variables failed for flow '" + getFullName() + "'.", ee);
        }
        return Collections.emptyList();
    }

    /**
     * Failures are logged and passed on to the caller as an unchecked exception.
     */
    public void setWorkflowVariables(final WorkflowVariable[] wv) {
        try {
            getExecBean().setWorkflowVariables(wv);
        } catch (final Exception ee) {
            LOGGER.error("Setting workflow variable '" + Arrays.toString(wv) + "' failed for flow '"
                    + getFullName() + "'.", ee);
            // Unlike the credential setters, this wraps failures in an unchecked exception, so
            // callers are not forced to catch them.
            throw new IllegalStateException(KnimeRemoteFileSystem.getCauseMessage(ee), ee);
        }
    }

    public void setDiscardAfterExec(final boolean discardIt) throws FileSystemCoreException {
        try {
            getExecBean().setDiscardAfterSuccessfulExec(discardIt);
        } catch (final Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        // The cache is refreshed only after the flag was set. A failure skips the refresh.
        m_fSystem.updateCache();
    }

    public void execute() throws FileSystemCoreException {
        final ExecuteRequest request = new ExecuteRequest(m_fSystem.getServerContext());
        // Starts execution of the job bound to the bean. m_id is not checked here, unlike in the
        // credential methods.
        final IExecuteResponse response = getExecBean().execute(request);
        if (!response.success()) {
            throw new FileSystemCoreException(response);
        }
        m_fSystem.updateCache();
    }

    public void notifyAfterExec(final NotificationSettings settings) throws FileSystemCoreException {
        try {
            // Calls the bean's notifyAfterExec with notification settings. Neither this nor
            // actionsAfterExec refreshes the cache.
            getExecBean().notifyAfterExec(settings);
        } catch (final Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    public void actionsAfterExec(final Collection<Action> actions) throws FileSystemCoreException {
        try {
            // Passes the action collection to the bean's notifyAfterExec overload, not to a
            // separate action method.
            getExecBean().notifyAfterExec(actions);
        } catch (final Exception e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    public boolean canSave() throws FileSystemCoreException {
        try {
            // The server answers whether the original workflow grants save or download rights for
            // this job.
            return getExecBean().canSave();
        } catch (ExecutorException e) {
            throw new FileSystemCoreException(KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    public void save() throws FileSystemCoreException {
        // The rights check runs first, so a refused save never reaches saveAs.
        if (!this.canSave()) {
            throw new FileSystemCoreException(
                    "Can't save job. The original workflow doesn't grant save or download rights");
        }
        final ISaveResponse result =
                getExecBean().saveAs(new SaveRequest(getFullName(), null, m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    public void saveAs(final String workflowName, final WorkflowPermission permissions)
             throws FileSystemCoreException {
        if (!this.canSave()) {
            throw new FileSystemCoreException(
                    "Can't save job. The original workflow doesn't grant save or download rights");
        }
        // Same as save, but the caller picks the target name and permissions.
        final ISaveResponse result = getExecBean().saveAs(new SaveRequest(workflowName, permissions,
                                                                    m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    public void reset() throws FileSystemCoreException {
        // Resets the job's nodes on the server. The cache is refreshed only on success.
        final IResetResponse result = getExecBean().resetWorkflowNodes(new ResetNodesRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    public void cancel() throws FileSystemCoreException {
        // Cancels the running execution. A failed response is thrown as is, and the cache is not
        // refreshed.
        final ICancelExecResponse result = getExecBean().cancelExecution(new CancelRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws FileSystemCoreException {
        // Deleting this store discards the job on the server rather than removing the workflow it
        // came from.
        final IDiscardResponse result = getExecBean().discard(new DiscardRequest(m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
    }

    /**
     * Discards several jobs on the server in one call; the jobs need not include this one. The server discards them
     * one after the other (ordered by their ids) and stops at the first that fails: the jobs before it stay discarded,
     * the others are kept.
     *
     * @param ids the jobs
     * @return an empty map
     * @throws FileSystemCoreException if the server failed to discard one of them
     */
    public Map<ExecFlowID, String> deleteMultiple(final Set<ExecFlowID> ids) throws FileSystemCoreException {
        final IDiscardResponse result =
            getExecBean().discardMultipleJobs(new MultiDiscardRequest(ids, m_fSystem.getServerContext()));
        if (!result.success()) {
            throw new FileSystemCoreException(result);
        }
        m_fSystem.updateCache();
        // Success always yields an empty map, and any failure arrives as an exception.
        return Collections.emptyMap();
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        // Listing children by name fails with a checked exception, while getChild below fails with
        // an unchecked one.
        throw new FileSystemCoreException(
                "KNIME remote file system doesn't support traversing by name");
    }

    @Override
    public IFileStore[] childStores(final int options, final IProgressMonitor monitor) throws CoreException {
        // An empty array makes Eclipse tree walkers treat the job as a leaf.
        return new IFileStore[0];
    }

    @Override
    public IFileStore getChild(final String name) {
        throw new UnsupportedOperationException(
                "KNIME remote file system doesn't support traversing by name");
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // A job instance has no content to read, so no stream is returned.
        return null;
    }

    @Override
    public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) throws CoreException {
        // Builds a new info on each call from the current m_id, so it reflects a job loaded after
        // construction.
        return new KnimeRemoteWorkflowInMemInfo(m_fSystem, m_parentUri, m_id);
    }

    @Override
    public String getName() {
        // Derives the short name as the last segment of the full name.
        return KnimeRemoteFileSystem.lastSegment(getFullName());
    }

    public ExecFlowID getExecID() {
        return m_id;
    }

    public String getFullName() {
        // Every call builds a fresh info, so getName and toString also query it each time.
        KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)fetchInfo();
        return info.getName();
    }

    @Override
    public IFileStore getParent() {
        // The parent is the store for the workflow location itself.
        return m_fSystem.getStore(new Path(m_parentUri.getPath()));
    }

    @Override
    public URI toURI() {
        // The URI combines the workflow path with m_id, so it changes once loadWorkflow binds a
        // job.
        return m_fSystem.getExecWorkflowURI(m_parentUri.getPath(), m_id);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }

}

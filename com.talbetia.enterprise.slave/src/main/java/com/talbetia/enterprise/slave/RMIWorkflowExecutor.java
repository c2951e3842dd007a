/*
 * Exposes remote operations on workflow jobs held in a JobPool by running each request inside
 * RMIUtil.runWithContextFinder as a callable or runnable. Most methods look up the job's
 * WorkflowManager by UUID and act on it through the KNIME core API, and those that change state
 * report the result through JobEventService.translateState. Data crosses the remote boundary as
 * plain transfer types (WorkflowVariable, WorkflowCredentials, NodeMsg,
 * SerializableExternalNodeData) or as rmiio remote streams for file resources. The job pool given
 * to the constructor is the only instance state. Loading, restoring from swap, listing and
 * discarding jobs are passed to the pool, and the other per-job methods act on a job the pool
 * already holds.
 */
package com.talbetia.enterprise.slave;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.talbetia.enterprise.slave.api.IVersionChecker;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.slave.api.serialization.SerializableExternalNodeData;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.Credentials;
import org.knime.core.node.workflow.CredentialsStore;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.NodeMessage;
import org.knime.core.node.workflow.SingleNodeContainer;
import org.knime.core.node.workflow.UnsupportedWorkflowVersionException;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowLoadHelper;
import org.knime.core.node.workflow.WorkflowLock;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.WorkflowPersistor;
import org.knime.core.util.LockFailedException;
import org.knime.core.util.Pair;

/**
 * Implementation of an
 * {@link com.talbetia.enterprise.slave.api.IWorkflowExecutor} for RMI access.
 */
public class RMIWorkflowExecutor implements IWorkflowExecutor {
    /** Logger for class. */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(RMIWorkflowExecutor.class);

    /** This contains a mapping of workflow UUID and the workflow manager. */
    final JobPool m_jobPool;

    /**
     * {@code true} if KNIME Core version is at least 2.10.2, {@code false} - older version.
     */
    private static final boolean IS_CORE_AT_LEAST_2_10_2 = IVersionChecker.VersionCheckerHelper.isVersionStringLargerOrEqualThan(KNIMEConstants.VERSION, new int[]{2, 10, 2});

    /**
     * Stores the pool that every per-job method uses to find its job; the executor keeps no
     * per-job state of its own, so a job is reachable only while the pool has it.
     */
    public RMIWorkflowExecutor(final JobPool jobPool) {
        m_jobPool = jobPool;
    }

    /* (non-Javadoc)
     * @see com.talbetia.enterprise.slave.api.IWorkflowExecutor#cancelExecution(java.util.UUID)
     */
    @Override
    public WorkflowState cancelExecution(final UUID uuid) throws ExecutorException {
        // Cancellation is not called on the job's own manager: the job's parent manager is asked
        // to cancel execution of the job's manager. The state is then read right after that
        // request returns.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            /** {@inheritDoc} */
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                wfm.getParent().cancelExecution(wfm);
                return JobEventService.translateState(wfm);
            }
        });

    }

    @Override
    public List<NodeMsg> getNodeMessages(final UUID uuid) throws ExecutorException {
        // Collects warning and error messages from the job's nodes in one of two ways, chosen by
        // the core version detected once at class load, and returns them sorted.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<List<NodeMsg>>() {
            @Override
            public List<NodeMsg> call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                ArrayList<NodeMsg> msgResult = new ArrayList<NodeMsg>();
                // The messages are read while the workflow lock is held, and the lock is released
                // by try-with-resources before sorting.
                try (WorkflowLock lock = wfm.lock()) {
                    // Cores from 2.10.2 on provide a manager call filtered to ERROR and WARNING,
                    // whose pairs carry the node's name string first. Older cores fall back to the
                    // recursive walk in collectNodeMessages.
                    if (IS_CORE_AT_LEAST_2_10_2) {
                        final List<Pair<String, NodeMessage>> messages = wfm.getNodeMessages(NodeMessage.Type.ERROR, NodeMessage.Type.WARNING);
                        for (Pair<String, NodeMessage> pair : messages) {
                            final NodeMessage msg = pair.getSecond();
                            msgResult.add(new NodeMsg(pair.getFirst(), getTypeFor(msg.getMessageType()), msg.getMessage()));
                        }
                    } else {
                        Collection<NodeContainer> nodes = wfm.getNodeContainers();
                        collectNodeMessages(nodes, msgResult);
                    }
                }
                // Sorts by NodeMsg's natural ordering, so the order of the result does not depend
                // on which branch gathered the messages.
                Collections.sort(msgResult);
                return msgResult;
            }
        });
    }

    /**
     * Walks the node tree depth-first, appending to the shared list. A single node adds one
     * NodeMsg labelled with its name and ID, but only when its message is WARNING or ERROR. A
     * nested WorkflowManager is descended into, so a warning on a node inside a metanode is still
     * reported. Any other container type is only logged at debug level. For example, a workflow
     * with one warning node at top level and one error node inside a metanode yields two entries.
     */
    private void collectNodeMessages(final Collection<NodeContainer> nodes, final ArrayList<NodeMsg> messages) {
        for (NodeContainer nc : nodes) {
            if (nc instanceof SingleNodeContainer) {
                SingleNodeContainer snc = (SingleNodeContainer)nc;
                NodeMessage msg = snc.getNodeMessage();
                if (msg.getMessageType().equals(NodeMessage.Type.WARNING)
                        || msg.getMessageType().equals(NodeMessage.Type.ERROR)) {
                    NodeMsg result = new NodeMsg(snc.getNameWithID(),
                            getTypeFor(msg.getMessageType()), msg.getMessage());
                    messages.add(result);
                }
            } else if (nc instanceof WorkflowManager) {
                WorkflowManager wfm = (WorkflowManager) nc;
                collectNodeMessages(wfm.getNodeContainers(), messages);
            } else {
                LOGGER.debug("Unknown node type class: " + nc.getClass().getName());
            }
        }
    }

    /**
     * Maps the core message type onto the transfer enum: RESET, WARNING and ERROR map by name, and
     * any other core value falls out of the switch and is reported as RESET.
     */
    private NodeMsg.MsgType getTypeFor(final NodeMessage.Type coreType) {
        switch (coreType) {
            case RESET:
                return NodeMsg.MsgType.RESET;
            case WARNING:
                return NodeMsg.MsgType.WARNING;
            case ERROR:
                return NodeMsg.MsgType.ERROR;
        }
        return NodeMsg.MsgType.RESET;
    }

    @Override
    public WorkflowState execute(final UUID uuid) throws ExecutorException {
        // Asks the parent manager to execute up to the job's node ID and returns the state without
        // waiting, so the reported state may still be executing. executeAndWaitUntilDone is the
        // blocking counterpart.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                wfm.getParent().executeUpToHere(wfm.getID());
                return JobEventService.translateState(wfm);
            }
         });
    }

    @Override
    public WorkflowState executeAndWaitUntilDone(final UUID uuid) throws ExecutorException {
        // Blocks the remote caller until all nodes have finished executing, and only then
        // translates the state.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                wfm.executeAllAndWaitUntilDone();
                return JobEventService.translateState(wfm);
            }
         });
    }

    @Override
    public WorkflowState getState(final UUID uuid) throws ExecutorException {
        // Read-only. It translates the job manager's current state without locking or changing
        // anything.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                return JobEventService.translateState(wfm);
            }
         });
    }

    @Override
    public WorkflowVariable getWorkflowVariable(final UUID uuid, final String name) throws ExecutorException {
        // Scans the workflow variables in order and returns the first one whose name matches and
        // whose type is DOUBLE, INTEGER or STRING.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowVariable>() {
            /** {@inheritDoc} */
            @Override
            public WorkflowVariable call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                List<FlowVariable> flowVariables = wfm.getWorkflowVariables();
                for (FlowVariable flowVar : flowVariables) {
                    if (flowVar.getName().equals(name)) {
                        // A matching name with another type falls out of the switch, and the scan
                        // continues with later variables. If nothing qualifies, the method returns
                        // null rather than throwing.
                        switch (flowVar.getType()) {
                            case DOUBLE:
                                return new WorkflowVariable(flowVar.getName(), flowVar.getDoubleValue());
                            case INTEGER:
                                return new WorkflowVariable(flowVar.getName(), flowVar.getIntValue());
                            case STRING:
                                return new WorkflowVariable(flowVar.getName(), flowVar.getStringValue());
                        }
                    }
                }
                return null;
            }
        });
    }

    @Override
    public List<WorkflowVariable> getWorkflowVariables(final UUID uuid) throws ExecutorException {
        // Converts every workflow variable of type DOUBLE, INTEGER or STRING, keeping the
        // manager's order.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<List<WorkflowVariable>>() {
            /** {@inheritDoc} */
            @Override
            public List<WorkflowVariable> call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);

                List<FlowVariable> flowVariables = wfm.getWorkflowVariables();

                final List<WorkflowVariable> vars =
                        new ArrayList<WorkflowVariable>(flowVariables.size());
                for (FlowVariable flowVar : flowVariables) {
                    // Other variable types hit no case and are skipped without notice, so the list
                    // can be shorter than the presized capacity. For example, three variables of
                    // which one has another type give two entries.
                    switch (flowVar.getType()) {
                        case DOUBLE:
                            vars.add(new WorkflowVariable(flowVar.getName(),
                                    flowVar.getDoubleValue()));
                          break;
                        case INTEGER:
                            vars.add(new WorkflowVariable(flowVar.getName(),
                                    flowVar.getIntValue()));
                          break;
                        case STRING:
                            vars.add(new WorkflowVariable(flowVar.getName(),
                                    flowVar.getStringValue()));
                          break;
                    }
                }
                return vars;
            }
        });
    }

    @Override
    public NodeID restoreWorkflowFromSwap(final UUID uuid, final WorkflowContext context) throws ExecutorException {
        // Pure delegation: the pool rebuilds the job from swap with the given context and returns
        // the resulting node ID.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<NodeID>() {
            @Override
            public NodeID call() throws ExecutorException {
                return m_jobPool.restoreWorkflowFromSwap(uuid, context);
            }
        });
    }

    @Override
    public HashMap<String, WorkflowCredentials> getCredentials(final File workflowDir)
            throws ExecutorException {
        // Reads credential names and logins straight from a workflow directory without putting a
        // job in the pool. It loads the directory as a temporary project and removes it again
        // afterwards.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<HashMap<String, WorkflowCredentials>>() {
            /** {@inheritDoc} */
            @Override
            public HashMap<String, WorkflowCredentials> call() throws ExecutorException {
                // check parameter
                if (workflowDir == null || !workflowDir.isDirectory()) {
                    throw new ExecutorException("Invalid workflow directory given: "
                            + workflowDir);
                }

                // LinkedHashMap keeps the order from listNames while still matching the declared
                // HashMap return type.
                LinkedHashMap<String, WorkflowCredentials> creds =
                        new LinkedHashMap<String, WorkflowCredentials>();

                try {
                    final WorkflowPersistor.WorkflowLoadResult loadResult =
                            WorkflowManager.loadProject(workflowDir, new ExecutionMonitor(), WorkflowLoadHelper.INSTANCE);

                    final WorkflowManager wfm = loadResult.getWorkflowManager();
                    final CredentialsStore cs = wfm.getCredentialsStore();
                    for (String name : cs.listNames()) {
                        final String login = cs.get(name).getLogin();
                        // Only name and login are copied, and the password is always passed as
                        // null, so no secret leaves this method.
                        creds.put(name, new WorkflowCredentials(name, login, null));
                    }

                    // The loaded project is removed from its parent once the logins are read. On
                    // the normal path the temporary load does not stay registered.
                    loadResult.getWorkflowManager().getParent()
                            .removeProject(loadResult.getWorkflowManager().getID());
                } catch (IOException | InvalidSettingsException | CanceledExecutionException | LockFailedException | UnsupportedWorkflowVersionException ex) {
                    // Every listed checked exception from loading is wrapped with the directory
                    // and the cause's message, keeping the original as cause.
                    throw new ExecutorException("Unable to load workflow '" + workflowDir
                            + "': " + ex.getMessage(), ex);
                }

                return creds;
            }
        });
    }

    @Override
    public List<WorkflowCredentials> getWorkflowCredentials(final UUID uuid) throws ExecutorException {
        // Lists the job's credentials as name and login pairs. As in getCredentials, passwords are
        // never returned and are set to null.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<List<WorkflowCredentials>>() {
            @Override
            public List<WorkflowCredentials> call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                final CredentialsStore credentialsStore = wfm.getCredentialsStore();
                List<WorkflowCredentials> result = new ArrayList<WorkflowCredentials>();
                for (Credentials c : credentialsStore.getCredentials()) {
                    result.add(new WorkflowCredentials(c.getName(), c.getLogin(), null));
                }
                return result;
            }
         });

    }

    @Override
    public void setWorkflowCredentials(final UUID uuid, final WorkflowCredentials[] credentials) throws ExecutorException {
        // Converts the given array one-to-one into core Credentials, passwords included, and hands
        // the whole batch to updateCredentials in one call.
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Void>() {
            @Override
            public Void call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                Credentials[] creds = new Credentials[credentials.length];
                for (int i = 0; i < credentials.length; i++) {
                    WorkflowCredentials c = credentials[i];
                    creds[i] = new Credentials(c.getName(), c.getUsername(), c.getPassword());
                }
                wfm.updateCredentials(creds);
                return null;
            }
        });

    }


    @Override
    public WorkflowState resetWorkflow(final UUID uuid) throws ExecutorException {
        // Resets and reconfigures every node of the job, then reports the resulting state.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                wfm.resetAndConfigureAll();
                return JobEventService.translateState(wfm);
            }
        });
    }

    @Override
    public WorkflowState resetWorkflowNodes(final UUID uuid, final Set<NodeID> nodeIds) throws ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                // Each ID is resolved with findNodeContainer, and the reset is sent to that node's
                // own parent. A node inside a metanode is therefore reset by its inner manager
                // rather than by the job's top-level manager.
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                // The lock is held across the whole loop. A null container from an unknown ID
                // would fail at getParent while the lock is still held, and try-with-resources
                // still releases it.
                try (WorkflowLock lock = wfm.lock()) {
                    for (NodeID nodeID : nodeIds) {
                        final NodeContainer nc = wfm.findNodeContainer(nodeID);
                        nc.getParent().resetAndConfigureNode(nodeID);
                    }
                }
                return JobEventService.translateState(wfm);
            }
        });
    }

    @Override
    public void save(final UUID uuid) throws ExecutorException {
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderRunnable() {
            @Override
            public void run() throws ExecutorException {
                // Saves the job's manager back to the flow location recorded in the job, reusing
                // the job's load result rather than the manager lookup used elsewhere.
                final WorkflowJob job = m_jobPool.getJob(uuid);
                try {
                    job.getLoadResult().getWorkflowManager()
                            .save(job.getFlowLocation(), new ExecutionMonitor(), true);
                } catch (IOException | CanceledExecutionException | LockFailedException ex) {
                    // The three checked save failures are wrapped into one ExecutorException, with
                    // the original as cause.
                    throw new ExecutorException("Save failed.", ex);
                }
            }
        });
    }

    @Override
    public void saveAs(final UUID uuid, final File workflowDir) throws ExecutorException {
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderRunnable() {
            @Override
            public void run() throws ExecutorException {
                // The job is looked up before the destination is validated, so an unknown job is
                // reported ahead of a bad path.
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                // Destination rules: null is refused; an existing path must be a readable
                // directory with no entries; a missing path is created. For example, an existing
                // empty folder is accepted, while one holding a single file is refused.
                if (workflowDir == null) {
                    throw new ExecutorException("Save destination can't be null");
                } else if (workflowDir.exists()) {
                    if (!workflowDir.isDirectory()) {
                        throw new ExecutorException("Save destination must be a directory ("
                                + workflowDir.getAbsolutePath() + " is not)");
                    }
                    final File[] files = workflowDir.listFiles();
                    // listFiles returns null when the directory cannot be listed, which is
                    // reported separately from a non-empty directory.
                    if (files == null) {
                        throw new ExecutorException("Can't read save destination ("
                                + workflowDir.getAbsolutePath() + ")");
                    } else if (files.length > 0) {
                        throw new ExecutorException("Internal Error: Workflow can only be saved to an empty destination");
                    }
                } else {
                    // The boolean result of mkdirs is not checked, so a failure to create the
                    // directory only shows up when the save below fails.
                    workflowDir.mkdirs();
                }
                try {
                    wfm.save(workflowDir, new ExecutionMonitor(), true);
                } catch (IOException | CanceledExecutionException | LockFailedException ex) {
                    throw new ExecutorException("Unable to save workflow '" + workflowDir
                            + "': " + ex.getMessage(), ex);
                }
            }
        });
    }

    @Override
    public void setWorkflowVariables(final UUID uuid, final WorkflowVariable[] vars) throws ExecutorException {
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderRunnable() {
            @Override
            public void run() throws ExecutorException {
                // Builds core flow variables from the transfer objects and adds them all in one
                // call with true as the first argument.
                final WorkflowManager wfm = m_jobPool.getWFManager(uuid);
                final FlowVariable[] flowVars = new FlowVariable[vars.length];
                for (int i = 0; i < vars.length; i++) {
                    final WorkflowVariable var = vars[i];
                    // The type is chosen by the value's exact runtime class: Integer gives an int
                    // variable, Double gives a double variable, and anything else becomes a string
                    // via toString. A Long of 5 therefore arrives as the string "5". A null value
                    // fails at getClass.
                    final Class<?> varClass = var.getValue().getClass();
                    FlowVariable flowVar;
                    if (varClass.equals(Integer.class)) {
                        flowVar = new FlowVariable(var.getName(), (Integer) var.getValue());
                    } else if (varClass.equals(Double.class)) {
                        flowVar = new FlowVariable(var.getName(), (Double) var.getValue());
                    } else {
                        flowVar = new FlowVariable(var.getName(), var.getValue().toString());
                    }
                    flowVars[i] = flowVar;
                }
                wfm.addWorkflowVariables(true, flowVars);
            }
        });
    }

    // Discards the workflow.
    @Override
    public int discard(final UUID uuid) throws ExecutorException {
        // Delegates to the pool and returns the integer it gives back unchanged.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Integer>() {
            @Override
            public Integer call() throws ExecutorException {
                return m_jobPool.discard(uuid);
            }
        });
    }

    @Override
    public List<UUID> getWorkflowIDs() throws ExecutorException {
        // Returns whatever list of job UUIDs the pool reports.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<List<UUID>>() {
            @Override
            public List<UUID> call() throws ExecutorException {
                return m_jobPool.getWorkflowIDs();
            }
        });
    }

    @Override
    public NodeID loadWorkflow(final UUID uuid, final WorkflowContext context, final Map<String, WorkflowCredentials> credentials, final boolean updateMetaNodeLinks) throws ExecutorException {
        // Loading is handled by the pool, including the credentials map and the flag for updating
        // metanode links. This executor only supplies the calling context.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<NodeID>() {
            @Override
            public NodeID call() throws ExecutorException {
                return m_jobPool.loadWorkflow(uuid, context, credentials, updateMetaNodeLinks);
            }
        });
    }

    @Override
    public Map<String, ExternalNodeData> getExternalInput(final UUID jobID) throws RemoteException, ExecutorException {
        // Wraps each input node's data in SerializableExternalNodeData so it can be sent over RMI.
        // The LinkedHashMap keeps the manager's key order.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<String, ExternalNodeData>>() {
            @Override
            public Map<String, ExternalNodeData> call() throws ExecutorException {
                WorkflowManager wfm = m_jobPool.getWFManager(jobID);
                Map<String, ExternalNodeData> map = new LinkedHashMap<>();
                for (Map.Entry<String, ExternalNodeData> e : wfm.getInputNodes().entrySet()) {
                    map.put(e.getKey(), new SerializableExternalNodeData(e.getValue()));
                }
                return map;
            }
        });
    }

    @Override
    public void setExternalInput(final UUID jobID, final Map<String, ExternalNodeData> input) throws RemoteException, ExecutorException {
        // Passes the caller's map straight to setInputNodes. An InvalidSettingsException from the
        // manager is rethrown as an ExecutorException.
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Void>() {
            @Override
            public Void call() throws ExecutorException {
                WorkflowManager wfm = m_jobPool.getWFManager(jobID);
                try {
                    wfm.setInputNodes(input);
                } catch (InvalidSettingsException ex) {
                    throw new ExecutorException(ex);
                }
                return null;
            }
        });
    }

    @Override
    public void setExternalInput(final UUID jobID, final String resourceID, final RemoteInputStream dataStream)
            throws RemoteException, ExecutorException {
        // Streams one file resource for a named input into the job's temp location, then points
        // that input at the local copy.
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Void>() {
            @Override
            public Void call() throws ExecutorException {
                WorkflowManager wfm = m_jobPool.getWFManager(jobID);
                ExternalNodeData externalData = wfm.getInputNodes().get(resourceID);
                // The resource ID must name an existing input, and that input must be
                // resource-based. Otherwise the call fails before any data is read.
                if (externalData == null) {
                    throw new ExecutorException("Workflow job '" + jobID + "' does not have an input resource '" + resourceID + "'");
                }

                // copy remote stream to temp file and update ExternalNodeData accordingly
                if (externalData.getResource() == null) {
                    throw new ExecutorException("Input '" + resourceID + "' for job '" + jobID + "' is not an external resource");
                }
                // Takes the last path segment of the resource's URL path as the local file name.
                // Trailing slashes are stripped first. For example, "/data/input.csv" has its last
                // slash at index 5, not at the end (14), so it becomes "input.csv". "/data/in/"
                // loses its end slash and becomes "in". A path without any slash is used as is.
                String filename = externalData.getResource().getPath();
                int index = filename.lastIndexOf('/');
                while (index == filename.length() - 1) {
                    // last char is '/', this is most certainly a directory
                    // -> extract file name manually
                    filename = filename.substring(0, index);
                    index = filename.lastIndexOf('/');
                }
                if (index >= 0) {
                    // last char is not '/', we can extract the file name easily
                    filename = filename.substring(index + 1);
                }
                // The copy lands in the workflow context's temp location under that name. An
                // existing file with the same name there is written over.
                Path tempFile = wfm.getContext().getTempLocation().toPath()
                        .resolve(filename);
                // Both streams are closed by try-with-resources after the full copy, whether it
                // succeeds or fails.
                try (InputStream is = RemoteInputStreamClient.wrap(dataStream);
                        OutputStream os = Files.newOutputStream(tempFile)) {
                    IOUtils.copy(is, os);
                    // The replacement data is built with only the original ID and the new local
                    // file URL. Any other settings of the original input are not carried over.
                    externalData = ExternalNodeData.builder(externalData.getID())
                            .resource(tempFile.toUri().toURL())
                            .build();
                } catch (IOException ex) {
                    throw new ExecutorException("Could not copy incoming input resource to temporary file '" + tempFile + "': " + ex.getMessage(), ex);
                }

                try {
                    // Only this one input is updated; the job's other inputs are not included in
                    // the map.
                    wfm.setInputNodes(Collections.singletonMap(resourceID, externalData));
                } catch (InvalidSettingsException ex) {
                    throw new ExecutorException(ex);
                }
                return null;
            }
        });
    }

    @Override
    public Map<String, ExternalNodeData> getExternalOutput(final UUID jobID) throws RemoteException, ExecutorException {
        // Mirrors getExternalInput for outputs: each entry is wrapped as
        // SerializableExternalNodeData, and the manager's key order is kept.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<String, ExternalNodeData>>() {
            @Override
            public Map<String, ExternalNodeData> call() throws ExecutorException {
                WorkflowManager wfm = m_jobPool.getWFManager(jobID);
                Map<String, ExternalNodeData> map = new LinkedHashMap<>();
                for (Map.Entry<String, ExternalNodeData> e : wfm.getExternalOutputs().entrySet()) {
                    map.put(e.getKey(), new SerializableExternalNodeData(e.getValue()));

                }
                return map;
            }
        });
    }

    /**
     * Does nothing. A call that returns without a RemoteException shows the caller that the
     * executor can be reached.
     */
    @Override
    public void ping() throws RemoteException {
        // this method is intentionally left blank
    }

    @Override
    public RemoteInputStream getExternalOutput(final UUID jobID, final String resourceID) throws RemoteException, ExecutorException {
        // Hands a job output's resource to the caller as a remote stream that the client reads
        // from.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<RemoteInputStream>() {
            @Override
            public RemoteInputStream call() throws ExecutorException {
                WorkflowManager wfm = m_jobPool.getWFManager(jobID);
                ExternalNodeData output = wfm.getExternalOutputs().get(resourceID);
                // A missing output, or one without a resource URL, raises IllegalArgumentException
                // instead of ExecutorException.
                if (output == null || output.getResource() == null) {
                    throw new IllegalArgumentException("Job " + jobID + " does not have a resource with " + resourceID + "'");
                }
                try {
                    // Opens the resource URL with a 0x1000 (4096) byte buffer and wraps it in a
                    // SimpleRemoteInputStream. The opened stream is not closed here; it is handed
                    // over for the remote reader.
                    return new SimpleRemoteInputStream(new BufferedInputStream(output.getResource().openStream(), 0x1000));
                } catch (IOException ex) {
                    throw new ExecutorException(ex);
                }
            }
        });
    }
}

/*
 * Stand-in for the desktop analytics platform's workflow engine class of the same name
 * (org.knime.core.node.workflow.WorkflowManager): only the members this project calls. It loads a workflow folder
 * (see WorkflowPersistor), runs its nodes in their order on a thread and computes nothing but what the node kinds
 * pass on.
 */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonReader;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeModel;
import org.knime.core.node.dialog.ContainerInputNodeModel;
import org.knime.core.node.dialog.ContainerOutputNodeModel;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.LockFailedException;
import org.knime.core.util.Pair;
import org.knime.core.util.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A workflow: nodes in their order, variables and credentials. The root workflow {@link #ROOT} holds the loaded
 * workflows (projects).
 */
public final class WorkflowManager extends NodeContainer {

    /** The root holding all loaded workflows. */
    public static final WorkflowManager ROOT = new WorkflowManager(null, new NodeID(0), "ROOT", null);

    private final Map<NodeID, WorkflowManager> m_projects = new LinkedHashMap<>();

    private final AtomicInteger m_nextProject = new AtomicInteger(1);

    private final List<SingleNodeContainer> m_nodes = new CopyOnWriteArrayList<>();

    private final List<FlowVariable> m_variables = new CopyOnWriteArrayList<>();

    private final CredentialsStore m_credentials = new CredentialsStore();

    private final List<NodeStateChangeListener> m_listeners = new CopyOnWriteArrayList<>();

    private final ReentrantLock m_lock = new ReentrantLock();

    /** Guards the run state below and the node states. */
    private final Object m_mutex = new Object();

    private final WorkflowContext m_context;

    private Thread m_runner;

    /** Whether the runner still runs nodes; it tells the final state before it ends. */
    private boolean m_running;

    private int m_target = -1;

    private boolean m_cancel;

    private NodeContainerState m_lastFired;

    private WorkflowManager(final WorkflowManager parent, final NodeID id, final String name,
        final WorkflowContext context) {
        super(parent, id, name);
        m_context = context;
    }

    /**
     * Loads a workflow folder as a new project under {@link #ROOT}. Missing or broken parts are load errors of the
     * result; the project is created even then.
     *
     * @param directory the workflow folder
     * @param exec not used
     * @param loadHelper gives the credentials to use, the context, and what to do with newer workflows
     * @return the load result
     * @throws IOException not thrown by the stand-in (broken files are load errors)
     * @throws InvalidSettingsException not thrown by the stand-in
     * @throws CanceledExecutionException not thrown by the stand-in
     * @throws UnsupportedWorkflowVersionException if the workflow is newer than the engine and is not to be tried
     * @throws LockFailedException not thrown by the stand-in
     */
    public static WorkflowPersistor.WorkflowLoadResult loadProject(final File directory, final ExecutionMonitor exec,
        final WorkflowLoadHelper loadHelper) throws IOException, InvalidSettingsException,
        CanceledExecutionException, UnsupportedWorkflowVersionException, LockFailedException {
        final WorkflowContext context =
            loadHelper.getWorkflowContext() != null ? loadHelper.getWorkflowContext() : new WorkflowContext(directory);
        final File wfFile = new File(directory, WorkflowPersistor.WORKFLOW_FILE);
        Element root = null;
        String error = null;
        if (!wfFile.isFile()) {
            error = "No " + WorkflowPersistor.WORKFLOW_FILE + " in " + directory + ": not a workflow";
        } else {
            try {
                root = WorkflowPersistor.readXml(wfFile);
            } catch (IOException ex) {
                error = ex.getMessage();
            }
        }
        final String name = root == null || root.getAttribute("name").isEmpty() ? directory.getName()
            : root.getAttribute("name");
        final WorkflowManager wfm;
        synchronized (ROOT.m_projects) {
            wfm = new WorkflowManager(ROOT, new NodeID(ROOT.getID(), ROOT.m_nextProject.getAndIncrement()), name,
                context);
            ROOT.m_projects.put(wfm.getID(), wfm);
        }
        final WorkflowPersistor.WorkflowLoadResult result = new WorkflowPersistor.WorkflowLoadResult(wfm);
        if (root == null) {
            result.addError(error);
            return result;
        }
        final String version = root.getAttribute("version");
        if (!version.isEmpty() && !new Version(KNIMEConstants.VERSION).isSameOrNewer(new Version(version))
            && loadHelper.getUnknownKNIMEVersionLoadPolicy(version)
                == WorkflowLoadHelper.UnknownKNIMEVersionLoadPolicy.Abort) {
            ROOT.removeProject(wfm.getID());
            throw new UnsupportedWorkflowVersionException("Workflow version " + version + " is newer than "
                + KNIMEConstants.VERSION);
        }
        for (Element n : children(root, "node")) {
            wfm.loadNode(directory, n, result);
        }
        for (Element v : children(root, "variable")) {
            try {
                wfm.m_variables.add(toVariable(v));
            } catch (RuntimeException ex) {
                result.addError("Invalid variable '" + v.getAttribute("name") + "': " + ex.getMessage());
            }
        }
        final List<Credentials> stored = new ArrayList<>();
        for (Element c : children(root, "credentials")) {
            stored.add(new Credentials(c.getAttribute("name"), c.getAttribute("login"), null));
        }
        final List<Credentials> creds = loadHelper.loadCredentials(stored);
        if (creds != null) {
            creds.forEach(wfm.m_credentials::put);
        }
        wfm.m_lastFired = wfm.getNodeContainerState();
        return result;
    }

    private static List<Element> children(final Element parent, final String tag) {
        final List<Element> list = new ArrayList<>();
        final NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            list.add((Element)nl.item(i));
        }
        return list;
    }

    private static FlowVariable toVariable(final Element v) {
        final String name = v.getAttribute("name");
        final String value = v.getAttribute("value");
        switch (FlowVariable.Type.valueOf(v.getAttribute("type"))) {
            case INTEGER:
                return new FlowVariable(name, Integer.parseInt(value));
            case DOUBLE:
                return new FlowVariable(name, Double.parseDouble(value));
            default:
                return new FlowVariable(name, value);
        }
    }

    private void loadNode(final File directory, final Element n, final WorkflowPersistor.WorkflowLoadResult result) {
        final String folder = n.getAttribute("folder");
        final File nodeDir = new File(directory, folder);
        try {
            final int index = Integer.parseInt(n.getAttribute("id"));
            final Element desc = WorkflowPersistor.readXml(new File(nodeDir, WorkflowPersistor.NODE_FILE));
            final Class<?> modelClass = Class.forName(desc.getAttribute("model"), true, getClass().getClassLoader());
            final NodeModel model = (NodeModel)modelClass.getDeclaredConstructor().newInstance();
            model.getSettings().putAll(WorkflowPersistor.readSettings(nodeDir));
            final SingleNodeContainer nc =
                new SingleNodeContainer(this, new NodeID(getID(), index), desc.getAttribute("name"), folder, model);
            final List<Element> out = children(desc, "output");
            if ("EXECUTED".equals(desc.getAttribute("state")) && !out.isEmpty()) {
                final Element o = out.get(0);
                final ExternalNodeData.Builder b = ExternalNodeData.builder(o.getAttribute("id"));
                if (o.hasAttribute("json")) {
                    try (JsonReader r = Json.createReader(new StringReader(o.getAttribute("json")))) {
                        b.jsonValue(r.readValue());
                    }
                }
                model.setOutput(b.stringValue(o.hasAttribute("string") ? o.getAttribute("string") : null)
                    .resource(o.hasAttribute("resource") ? new URL(o.getAttribute("resource")) : null).build());
                nc.setState(NodeContainerState.EXECUTED);
                if (desc.hasAttribute("started")) {
                    nc.setRunTimes(Instant.parse(desc.getAttribute("started")),
                        Instant.parse(desc.getAttribute("finished")));
                }
            }
            if (!m_nodes.isEmpty()) {
                model.configure(m_nodes.get(m_nodes.size() - 1).getNodeModel().getOutput());
            }
            m_nodes.add(nc);
        } catch (IOException | ReflectiveOperationException | RuntimeException ex) {
            result.addError("Node " + n.getAttribute("id") + " (" + folder + "): "
                + (ex instanceof ClassNotFoundException ? "unknown node model " : "") + ex.getMessage());
        }
    }

    /**
     * Writes the workflow to a folder in the format it is loaded from (passwords are not written).
     *
     * @param directory the folder
     * @param exec not used
     * @param isSaveData not used: values of executed nodes are always written
     * @throws IOException if writing fails
     * @throws CanceledExecutionException not thrown by the stand-in
     * @throws LockFailedException not thrown by the stand-in
     */
    public void save(final File directory, final ExecutionMonitor exec, final boolean isSaveData)
        throws IOException, CanceledExecutionException, LockFailedException {
        directory.mkdirs();
        final Document doc = WorkflowPersistor.newDocument();
        final Element root = doc.createElement("workflow");
        root.setAttribute("name", getName());
        root.setAttribute("version", KNIMEConstants.VERSION);
        doc.appendChild(root);
        for (SingleNodeContainer nc : m_nodes) {
            final Element e = doc.createElement("node");
            e.setAttribute("id", Integer.toString(nc.getID().getIndex()));
            e.setAttribute("folder", nc.getFolder());
            root.appendChild(e);
            saveNode(nc, new File(directory, nc.getFolder()));
        }
        for (FlowVariable v : m_variables) {
            final Element e = doc.createElement("variable");
            e.setAttribute("name", v.getName());
            e.setAttribute("type", v.getType().name());
            e.setAttribute("value", v.getValueAsString());
            root.appendChild(e);
        }
        for (Credentials c : m_credentials.getCredentials()) {
            final Element e = doc.createElement("credentials");
            e.setAttribute("name", c.getName());
            e.setAttribute("login", c.getLogin() == null ? "" : c.getLogin());
            root.appendChild(e);
        }
        WorkflowPersistor.writeXml(doc, new File(directory, WorkflowPersistor.WORKFLOW_FILE));
    }

    private static void saveNode(final SingleNodeContainer nc, final File nodeDir) throws IOException {
        nodeDir.mkdirs();
        final Document doc = WorkflowPersistor.newDocument();
        final Element e = doc.createElement("node");
        e.setAttribute("name", nc.getName());
        e.setAttribute("model", nc.getNodeModel().getClass().getName());
        final ExternalNodeData out = nc.getNodeModel().getOutput();
        final boolean executed = nc.getNodeContainerState().isExecuted() && out != null;
        e.setAttribute("state", executed ? "EXECUTED" : "CONFIGURED");
        doc.appendChild(e);
        if (executed && nc.getFinished() != null) {
            e.setAttribute("started", nc.getStarted().toString());
            e.setAttribute("finished", nc.getFinished().toString());
        }
        if (executed) {
            final Element o = doc.createElement("output");
            o.setAttribute("id", String.valueOf(out.getID()));
            if (out.getStringValue() != null) {
                o.setAttribute("string", out.getStringValue());
            }
            if (out.getJSONValue() != null) {
                o.setAttribute("json", out.getJSONValue().toString());
            }
            if (out.getResource() != null) {
                o.setAttribute("resource", out.getResource().toString());
            }
            e.appendChild(o);
        }
        WorkflowPersistor.writeXml(doc, new File(nodeDir, WorkflowPersistor.NODE_FILE));
        final Properties settings = nc.getNodeModel().getSettings();
        WorkflowPersistor.writeSettings(settings, nodeDir);
    }

    /** @param id a project of the root to remove; a running one is cancelled */
    public void removeProject(final NodeID id) {
        final WorkflowManager project;
        synchronized (m_projects) {
            project = m_projects.remove(id);
        }
        if (project != null) {
            project.cancel();
        }
    }

    /** @param id a project of the root to remove, as {@link #removeProject(NodeID)} */
    public void removeNode(final NodeID id) {
        removeProject(id);
    }

    /** @return the context */
    public WorkflowContext getContext() {
        return m_context;
    }

    /** @return the nodes in their order */
    public Collection<NodeContainer> getNodeContainers() {
        return new ArrayList<>(m_nodes);
    }

    /**
     * @param id a node id
     * @return the node
     * @throws IllegalArgumentException if there is no such node
     */
    public NodeContainer findNodeContainer(final NodeID id) {
        return m_nodes.get(indexOf(id));
    }

    private int indexOf(final NodeID id) {
        for (int i = 0; i < m_nodes.size(); i++) {
            if (m_nodes.get(i).getID().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No node " + id + " in " + getNameWithID());
    }

    /** @return a lock on the workflow, held until closed */
    public WorkflowLock lock() {
        return new WorkflowLock(m_lock);
    }

    /** @param l told of the workflow's state changes */
    public void addNodeStateChangeListener(final NodeStateChangeListener l) {
        m_listeners.add(l);
    }

    /** @param l no longer told */
    public void removeNodeStateChangeListener(final NodeStateChangeListener l) {
        m_listeners.remove(l);
    }

    /**
     * @return executing while a run is going on; else executed if all nodes are, idle if there is none, configured
     *         otherwise
     */
    @Override
    public NodeContainerState getNodeContainerState() {
        synchronized (m_mutex) {
            if (m_running) {
                return NodeContainerState.EXECUTING;
            } else if (m_nodes.isEmpty()) {
                return NodeContainerState.IDLE;
            }
            return m_nodes.stream().allMatch(n -> n.getNodeContainerState().isExecuted())
                ? NodeContainerState.EXECUTED : NodeContainerState.CONFIGURED;
        }
    }

    private void fireIfChanged() {
        synchronized (m_listeners) {
            final NodeContainerState state = getNodeContainerState();
            if (state != m_lastFired) {
                m_lastFired = state;
                for (NodeStateChangeListener l : m_listeners) {
                    l.stateChanged(new NodeStateEvent(getID()));
                }
            }
        }
    }

    // ---- execution ----

    /**
     * On the root: runs the given projects. In a workflow: runs all nodes up to the last of the given ones.
     *
     * @param ids node or project ids
     */
    public void executeUpToHere(final NodeID... ids) {
        if (this == ROOT) {
            for (NodeID id : ids) {
                final WorkflowManager project;
                synchronized (m_projects) {
                    project = m_projects.get(id);
                }
                if (project == null) {
                    throw new IllegalArgumentException("No workflow " + id);
                }
                project.startRun(Integer.MAX_VALUE);
            }
        } else {
            int target = -1;
            for (NodeID id : ids) {
                target = Math.max(target, indexOf(id));
            }
            startRun(target);
        }
    }

    /**
     * Runs all nodes and waits until the run ends.
     *
     * @return whether all nodes are executed then
     */
    public boolean executeAllAndWaitUntilDone() {
        startRun(Integer.MAX_VALUE);
        try {
            waitWhileInExecution(0, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return getNodeContainerState().isExecuted();
    }

    /**
     * Waits until the current run ends.
     *
     * @param time the longest wait, 0 or less for no limit
     * @param unit the unit of time
     * @return whether the run ended within the time
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean waitWhileInExecution(final long time, final TimeUnit unit) throws InterruptedException {
        final long end = System.currentTimeMillis() + unit.toMillis(time);
        synchronized (m_mutex) {
            while (m_runner != null) {
                final long left = end - System.currentTimeMillis();
                if (time > 0 && left <= 0) {
                    return false;
                }
                m_mutex.wait(time > 0 ? left : 0);
            }
        }
        return true;
    }

    /** @param nc a project of the root, or this workflow: its run is cancelled */
    public void cancelExecution(final NodeContainer nc) {
        if (nc instanceof WorkflowManager) {
            ((WorkflowManager)nc).cancel();
        }
    }

    private void cancel() {
        synchronized (m_mutex) {
            if (m_runner != null) {
                m_cancel = true;
                m_runner.interrupt();
            }
        }
    }

    private void startRun(final int target) {
        synchronized (m_mutex) {
            final int upTo = Math.min(target, m_nodes.size() - 1);
            if (m_running) {
                m_target = Math.max(m_target, upTo);
                return;
            }
            while (m_runner != null) {
                try {
                    m_mutex.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (firstNotExecuted() < 0 || firstNotExecuted() > upTo) {
                return;
            }
            m_target = upTo;
            m_cancel = false;
            m_running = true;
            m_runner = new Thread(this::run, "Run " + getNameWithID());
            m_runner.setDaemon(true);
            m_runner.start();
        }
    }

    private int firstNotExecuted() {
        for (int i = 0; i < m_nodes.size(); i++) {
            if (!m_nodes.get(i).getNodeContainerState().isExecuted()) {
                return i;
            }
        }
        return -1;
    }

    private void run() {
        fireIfChanged();
        while (true) {
            final SingleNodeContainer nc;
            final ExternalNodeData input;
            final int i;
            synchronized (m_mutex) {
                i = firstNotExecuted();
                if (m_cancel || i < 0 || i > m_target) {
                    m_running = false;
                    break;
                }
                nc = m_nodes.get(i);
                input = i == 0 ? null : m_nodes.get(i - 1).getNodeModel().getOutput();
                nc.setState(NodeContainerState.EXECUTING);
                nc.setNodeMessage(NodeMessage.NONE);
                nc.setRunTimes(Instant.now(), null);
            }
            ExternalNodeData output = null;
            NodeMessage failure = null;
            try {
                // a node's run time: setting "delay" in milliseconds
                Thread.sleep(Long.parseLong(nc.getNodeModel().getSettings().getProperty("delay", "0")));
                output = executeWithVariables(nc.getNodeModel(), input);
            } catch (InterruptedException ex) {
                failure = new NodeMessage(NodeMessage.Type.WARNING, "Execution canceled");
            } catch (Exception ex) {
                failure = new NodeMessage(NodeMessage.Type.ERROR, "Execute failed: " + ex.getMessage());
            }
            synchronized (m_mutex) {
                if (failure == null && !m_cancel) {
                    nc.getNodeModel().setOutput(output);
                    nc.setState(NodeContainerState.EXECUTED);
                    nc.setRunTimes(nc.getStarted(), Instant.now());
                    if (i + 1 < m_nodes.size()) {
                        m_nodes.get(i + 1).getNodeModel().configure(output);
                    }
                } else {
                    nc.setState(NodeContainerState.CONFIGURED);
                    nc.setNodeMessage(failure != null ? failure
                        : new NodeMessage(NodeMessage.Type.WARNING, "Execution canceled"));
                    m_target = -1;
                }
            }
        }
        Thread.interrupted();
        fireIfChanged();
        synchronized (m_mutex) {
            m_runner = null;
            m_target = -1;
            m_mutex.notifyAll();
        }
    }

    // ---- reset ----

    /** Resets all nodes. @throws IllegalStateException while a run is going on */
    public void resetAndConfigureAll() {
        resetFrom(0);
    }

    /**
     * Resets a node and all nodes after it.
     *
     * @param id the node
     * @throws IllegalStateException while a run is going on
     */
    public void resetAndConfigureNode(final NodeID id) {
        resetFrom(indexOf(id));
    }

    private void resetFrom(final int index) {
        synchronized (m_mutex) {
            if (m_running) {
                throw new IllegalStateException("Cannot reset " + getNameWithID() + " while it is executing");
            }
            for (int j = index; j < m_nodes.size(); j++) {
                final SingleNodeContainer nc = m_nodes.get(j);
                nc.setState(NodeContainerState.CONFIGURED);
                nc.setNodeMessage(NodeMessage.NONE);
                nc.setRunTimes(null, null);
                nc.getNodeModel().setOutput(null);
                nc.getNodeModel().configure(j == 0 ? null : m_nodes.get(j - 1).getNodeModel().getOutput());
            }
        }
        fireIfChanged();
    }

    // ---- stepping ----

    private static <T> boolean matches(final SingleNodeContainer nc, final Class<T> type,
        final Predicate<? super T> filter) {
        final NodeModel m = nc.getNodeModel();
        return type.isInstance(m) && (filter == null || filter.test(type.cast(m)));
    }

    /**
     * Runs the nodes before the first not executed node of the given kind, or all nodes if there is none.
     *
     * @param type the node kind at which stepping stops
     * @param filter which of them count
     * @param <T> the kind
     */
    public <T> void stepExecutionUpToNodeType(final Class<T> type, final Predicate<? super T> filter) {
        int stop = Integer.MAX_VALUE;
        synchronized (m_mutex) {
            for (int i = 0; i < m_nodes.size() && stop == Integer.MAX_VALUE; i++) {
                if (!m_nodes.get(i).getNodeContainerState().isExecuted() && matches(m_nodes.get(i), type, filter)) {
                    stop = i - 1;
                }
            }
        }
        if (stop >= 0) {
            startRun(stop);
        }
    }

    /**
     * @param type a node kind
     * @param filter which of them count
     * @param <T> the kind
     * @return this workflow if stepping stopped at a node of the kind (its first not executed node), else null
     */
    public <T> WorkflowManager findNextWaitingWorkflowManager(final Class<T> type, final Predicate<? super T> filter) {
        return findWaitingNodes(type, filter).isEmpty() ? null : this;
    }

    /**
     * @param type a node kind
     * @param filter which of them count
     * @param <T> the kind
     * @return the nodes of the kind at which stepping stopped: the first not executed node and those of the kind
     *         right after it
     */
    public <T> Map<NodeID, T> findWaitingNodes(final Class<T> type, final Predicate<? super T> filter) {
        final Map<NodeID, T> map = new LinkedHashMap<>();
        synchronized (m_mutex) {
            final int first = m_running ? -1 : firstNotExecuted();
            for (int i = Math.max(first, 0); first >= 0 && i < m_nodes.size(); i++) {
                final SingleNodeContainer nc = m_nodes.get(i);
                if (!matches(nc, type, filter) || nc.getNodeContainerState().isExecuted()) {
                    break;
                }
                map.put(nc.getID(), type.cast(nc.getNodeModel()));
            }
        }
        return map;
    }

    /**
     * @param type a node kind
     * @param filter which of them count
     * @param <T> the kind
     * @return the executed nodes of the kind
     */
    public <T> Map<NodeID, T> findExecutedNodes(final Class<T> type, final Predicate<? super T> filter) {
        final Map<NodeID, T> map = new LinkedHashMap<>();
        for (SingleNodeContainer nc : m_nodes) {
            if (nc.getNodeContainerState().isExecuted() && matches(nc, type, filter)) {
                map.put(nc.getID(), type.cast(nc.getNodeModel()));
            }
        }
        return map;
    }

    /**
     * @param type a node kind
     * @param recurse not used: the stand-in has no nested workflows
     * @param <T> the kind
     * @return all nodes of the kind
     */
    public <T> Map<NodeID, T> findNodes(final Class<T> type, final boolean recurse) {
        final Map<NodeID, T> map = new LinkedHashMap<>();
        for (SingleNodeContainer nc : m_nodes) {
            if (matches(nc, type, null)) {
                map.put(nc.getID(), type.cast(nc.getNodeModel()));
            }
        }
        return map;
    }

    /**
     * Updates linked metanodes; the folder format of the stand-in has none, so there is nothing to update.
     *
     * @param loadHelper the helper for loading templates
     * @param failOnLoadError whether to fail on load errors
     * @param exec not used
     */
    public void updateMetaNodeLinks(final WorkflowLoadHelper loadHelper, final boolean failOnLoadError,
        final ExecutionMonitor exec) {
    }

    // ---- messages ----

    /**
     * @param types the message types to list
     * @return name with id and message of each node with a message of those types
     */
    public List<Pair<String, NodeMessage>> getNodeMessages(final NodeMessage.Type... types) {
        final List<Pair<String, NodeMessage>> list = new ArrayList<>();
        for (SingleNodeContainer nc : m_nodes) {
            if (Arrays.asList(types).contains(nc.getNodeMessage().getMessageType())) {
                list.add(new Pair<>(nc.getNameWithID(), nc.getNodeMessage()));
            }
        }
        return list;
    }

    /**
     * @param prefix not used
     * @param indent spaces before each line
     * @return one line per node with its state
     */
    public String printNodeSummary(final NodeID prefix, final int indent) {
        final StringBuilder b = new StringBuilder();
        for (SingleNodeContainer nc : m_nodes) {
            b.append(" ".repeat(indent)).append(nc.getNameWithID()).append(": ")
                .append(nc.getNodeContainerState()).append('\n');
        }
        return b.toString();
    }

    /** Runs a node with each "${name}" in its settings replaced by the value of the workflow variable of that name. */
    private ExternalNodeData executeWithVariables(final NodeModel model, final ExternalNodeData input)
        throws Exception {
        final Properties settings = model.getSettings();
        final Properties saved = (Properties)settings.clone();
        for (FlowVariable v : m_variables) {
            settings.replaceAll((k, value) -> value.toString().replace("${" + v.getName() + "}", v.getValueAsString()));
        }
        try {
            return model.execute(input);
        } finally {
            settings.clear();
            settings.putAll(saved);
        }
    }

        // ---- variables, credentials, inputs and outputs ----

    /** @return the workflow variables */
    public List<FlowVariable> getWorkflowVariables() {
        return new ArrayList<>(m_variables);
    }

    /**
     * Sets workflow variables, replacing those of the same name.
     *
     * @param skipReset whether the nodes stay as they are; else all are reset
     * @param vars the variables
     */
    public void addWorkflowVariables(final boolean skipReset, final FlowVariable... vars) {
        for (FlowVariable v : vars) {
            m_variables.removeIf(o -> o.getName().equals(v.getName()));
            m_variables.add(v);
        }
        if (!skipReset) {
            resetAndConfigureAll();
        }
    }

    /** @return the credentials */
    public CredentialsStore getCredentialsStore() {
        return m_credentials;
    }

    /** @param credentials credentials to set, replacing those of the same name */
    public void updateCredentials(final Credentials... credentials) {
        for (Credentials c : credentials) {
            m_credentials.put(c);
        }
    }

    /** @return the current value of each container input node, by parameter name */
    public Map<String, ExternalNodeData> getInputNodes() {
        final Map<String, ExternalNodeData> map = new LinkedHashMap<>();
        for (ContainerInputNodeModel m : findNodes(ContainerInputNodeModel.class, true).values()) {
            try {
                map.put(m.getParameterName(), m.getInputData());
            } catch (Exception ex) {
                throw new IllegalStateException("Invalid default of input '" + m.getParameterName() + "'", ex);
            }
        }
        return map;
    }

    /**
     * Gives container input nodes their values and resets them and the nodes after them.
     *
     * @param input values by parameter name
     * @throws InvalidSettingsException if a parameter name has no input node
     */
    public void setInputNodes(final Map<String, ExternalNodeData> input) throws InvalidSettingsException {
        final Map<String, NodeID> ids = new LinkedHashMap<>();
        findNodes(ContainerInputNodeModel.class, true).forEach((id, m) -> ids.put(m.getParameterName(), id));
        for (String key : input.keySet()) {
            if (!ids.containsKey(key)) {
                throw new InvalidSettingsException("No input node with parameter name '" + key + "'; there are "
                    + ids.keySet());
            }
        }
        for (Map.Entry<String, ExternalNodeData> e : input.entrySet()) {
            final SingleNodeContainer nc = (SingleNodeContainer)findNodeContainer(ids.get(e.getKey()));
            ((ContainerInputNodeModel)nc.getNodeModel()).setInputData(e.getValue());
            resetAndConfigureNode(nc.getID());
        }
    }

    /** @return the value of each container output node by parameter name (only the name while not executed) */
    public Map<String, ExternalNodeData> getExternalOutputs() {
        final Map<String, ExternalNodeData> map = new LinkedHashMap<>();
        for (ContainerOutputNodeModel m : findNodes(ContainerOutputNodeModel.class, true).values()) {
            map.put(m.getParameterName(), m.getExternalOutput());
        }
        return map;
    }
}

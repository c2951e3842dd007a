/*
 * Serves page-by-page (wizard) execution of workflows held in a JobPool, plus a listing of web
 * resource files from the installed bundles. Each call looks up the workflow's WorkflowManager by
 * its UUID and runs its body through RMIUtil.runWithContextFinder. A page is the set of wizard
 * nodes that execution is currently waiting at. getCurrentPage reads their views as JSON, and
 * executeToNextPage loads a selection into them and steps on to the next such set.
 * resetToPreviousPage and hasPage look at the wizard nodes already executed.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.IWebResourceManager;
import com.talbetia.enterprise.utility.ExecutorException;

import java.io.StringReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.wizard.WizardNode;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.node.workflow.WorkflowLock;
import org.knime.core.node.workflow.WorkflowManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Steps a workflow page by page: a page is the wizard nodes at which stepping stopped.
 */
public class WebResourceManager implements IWebResourceManager {

    /**
     * Used only to record an interrupted wait in executeToNextPage before it is rethrown.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(WebResourceManager.class);

    /** The folder of a bundle that holds its web resources. */
    private static final String WEB_FOLDER = "web";

    /** Job pool. */
    final JobPool m_jobPool;

    /**
     * @param jobPool the pool of the executor's workflows
     */
    public WebResourceManager(final JobPool jobPool) {
        // Every workflow lookup in this class goes through this pool.
        m_jobPool = jobPool;
    }

    /**
     * The web resources are the files in the <code>web</code> folder of the installed bundles, by bundle name and
     * path.
     */
    @Override
    public Map<String, String> getAvailableWebResources() throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(() -> {
            final Map<String, String> resources = new LinkedHashMap<>();
            // Null when this class was not loaded by an OSGi bundle, in which case the result is
            // an empty map.
            final Bundle self = FrameworkUtil.getBundle(WebResourceManager.class);
            if (self == null) {
                return resources;
            }
            for (Bundle b : self.getBundleContext().getBundles()) {
                // Searches each bundle's web folder recursively for any entry name, and returns
                // null rather than an empty enumeration for a bundle without that folder, hence
                // the null check below.
                final Enumeration<URL> entries = b.findEntries(WEB_FOLDER, "*", true);
                while (entries != null && entries.hasMoreElements()) {
                    final URL url = entries.nextElement();
                    // Folder entries end in a slash and are skipped. The key joins symbolic name
                    // and entry path, so a bundle a.b with web/x.js gives a key like a.b/web/x.js.
                    // Two bundles with the same symbolic name write to the same key, and the later
                    // one wins.
                    if (!url.getPath().endsWith("/")) {
                        resources.put(b.getSymbolicName() + url.getPath(), url.toString());
                    }
                }
            }
            return resources;
        });
    }

    /** {@inheritDoc} */
    @Override
    public String getCurrentPage(final UUID workflowID) throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(() -> {
            final Map<NodeID, WizardNode> page =
                m_jobPool.getWFManager(workflowID).findWaitingNodes(WizardNode.class, null);
            // No node is waiting at a wizard node, so there is no page, and the caller gets null
            // rather than an empty object.
            if (page.isEmpty()) {
                return null;
            }
            final JsonObjectBuilder json = Json.createObjectBuilder();
            // Adds one member per waiting node, keyed by its node ID text and holding its view
            // representation parsed as JSON. A representation that is not valid JSON makes the
            // reader throw.
            page.forEach((id, node) -> json.add(id.toString(),
                Json.createReader(new StringReader(node.getViewRepresentation())).readValue()));
            return json.build().toString();
        });
    }

    /** {@inheritDoc} */
    @Override
    public String executeToNextPage(final UUID workflowID, final String selection, final boolean select)
        throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(() -> {
            final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
            final Map<NodeID, WizardNode> page = wfm.findWaitingNodes(WizardNode.class, null);
            try {
                // On the first call nothing is waiting yet, so execution only steps to the first
                // page.
                if (!page.isEmpty()) {
                    // View values are loaded while the workflow is locked. With select false, each
                    // node gets null instead of the selection.
                    try (WorkflowLock lock = wfm.lock()) {
                        for (WizardNode node : page.values()) {
                            node.loadViewValue(select ? selection : null);
                        }
                    }
                    // Executes the current page's own nodes before stepping on, and the wait lets
                    // the next step start from their finished state.
                    wfm.executeUpToHere(page.keySet().toArray(new NodeID[0]));
                    wfm.waitWhileInExecution(0, TimeUnit.SECONDS);
                }
                // Runs on until execution stops at the next wizard nodes; the returned state is
                // read only after the wait.
                wfm.stepExecutionUpToNodeType(WizardNode.class, null);
                wfm.waitWhileInExecution(0, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOGGER.error("Waiting while in execution was interrupted.", ex);
                // The interruption reaches the caller as an ExecutorException.
                throw new ExecutorException("Interrupted while executing to the next page", ex);
            }
            return JobEventService.translateState(wfm).name();
        });
    }

    /** {@inheritDoc} */
    @Override
    public void resetToPreviousPage(final UUID workflowID) throws RemoteException, ExecutorException {
        RMIUtil.runWithContextFinder(() -> {
            final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
            // Copied into a list so that the last entry in the map's iteration order can be picked
            // and reset.
            final List<NodeID> done = new ArrayList<>(wfm.findExecutedNodes(WizardNode.class, null).keySet());
            if (done.isEmpty()) {
                throw new ExecutorException("Workflow job '" + workflowID + "' has no previous page");
            }
            wfm.resetAndConfigureNode(done.get(done.size() - 1));
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPage(final UUID workflowID, final boolean next) throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(() -> {
            final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
            final Map<NodeID, WizardNode> executed = wfm.findExecutedNodes(WizardNode.class, null);
            // A previous page exists when any wizard node has been executed.
            if (!next) {
                return !executed.isEmpty();
            }
            // A next page exists when some wizard node, searched recursively, is neither executed
            // nor on the current waiting page.
            final Map<NodeID, WizardNode> ahead = wfm.findNodes(WizardNode.class, true);
            ahead.keySet().removeAll(executed.keySet());
            ahead.keySet().removeAll(wfm.findWaitingNodes(WizardNode.class, null).keySet());
            return !ahead.isEmpty();
        });
    }

    /** A workflow with wizard pages is executed page by page; any other one as a whole. */
    @Override
    public WorkflowExecutionMode getExecutionMode(final UUID workflowID) throws RemoteException, ExecutorException {
        // Wizard mode is chosen as soon as one wizard node is found in the recursive search.
        return RMIUtil.runWithContextFinder(() -> m_jobPool.getWFManager(workflowID)
            .findNodes(WizardNode.class, true).isEmpty() ? WorkflowExecutionMode.REGULAR
                : WorkflowExecutionMode.WIZARD_EXECUTION);
    }

    /** {@inheritDoc} */
    @Override
    public void ping() throws RemoteException {
        // returning is the answer
    }
}

package com.talbetia.enterprise.slave;

import java.io.File;

import org.knime.core.node.workflow.WorkflowPersistor;

/**
 * A workflow loaded into the {@link JobPool}: its load result and the folder it was loaded from, where
 * {@link RMIWorkflowExecutor#save(java.util.UUID)} writes it back.
 */
public class WorkflowJob {

    private final WorkflowPersistor.WorkflowLoadResult m_loadResult;

    private final File m_flowLocation;

    /**
     * @param loadResult the result of loading the workflow
     * @param flowLocation the folder it was loaded from
     */
    public WorkflowJob(final WorkflowPersistor.WorkflowLoadResult loadResult, final File flowLocation) {
        m_loadResult = loadResult;
        m_flowLocation = flowLocation;
    }

    /** @return the result of loading the workflow */
    public WorkflowPersistor.WorkflowLoadResult getLoadResult() {
        return m_loadResult;
    }

    /** @return the folder the workflow was loaded from */
    public File getFlowLocation() {
        return m_flowLocation;
    }
}

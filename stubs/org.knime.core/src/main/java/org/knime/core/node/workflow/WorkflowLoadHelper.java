/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.WorkflowLoadHelper): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.util.List;

/**
 * Callbacks while a workflow loads: the credentials to use, what to do with a workflow of a newer version, the
 * workflow's context.
 */
public class WorkflowLoadHelper {

    /** Keeps the credentials as stored and refuses newer workflows. */
    public static final WorkflowLoadHelper INSTANCE = new WorkflowLoadHelper();

    /** What to do with a workflow of a newer version. */
    public enum UnknownKNIMEVersionLoadPolicy {
        /** refuse it */
        Abort,
        /** load it anyway */
        Try
    }

    /** A helper for workflows. */
    public WorkflowLoadHelper() {
    }

    /** @param isTemplate whether it loads templates (linked metanodes, which the folder format does not have) */
    public WorkflowLoadHelper(final boolean isTemplate) {
    }

    /**
     * @param credentials the credentials stored in the workflow (without passwords)
     * @return the credentials to use
     */
    public List<Credentials> loadCredentials(final List<Credentials> credentials) {
        return credentials;
    }

    /**
     * @param workflowVersionString the version the workflow names
     * @return what to do with it
     */
    public UnknownKNIMEVersionLoadPolicy getUnknownKNIMEVersionLoadPolicy(final String workflowVersionString) {
        return UnknownKNIMEVersionLoadPolicy.Abort;
    }

    /** @return the context of the loaded workflow, or null for its folder only */
    public WorkflowContext getWorkflowContext() {
        return null;
    }
}

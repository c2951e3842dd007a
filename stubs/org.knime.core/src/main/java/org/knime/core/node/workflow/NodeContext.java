/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.NodeContext): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The workflow the current thread works on, as a stack.
 */
public final class NodeContext {

    private static final ThreadLocal<Deque<WorkflowManager>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private NodeContext() {
    }

    /** @param wfm the workflow the thread works on from now */
    public static void pushContext(final WorkflowManager wfm) {
        STACK.get().push(wfm);
    }

    /** @return the workflow the thread works on, or <code>null</code> */
    public static WorkflowManager getWorkflowManager() {
        return STACK.get().peek();
    }

    /** Returns to the workflow pushed before the last. */
    public static void removeLastContext() {
        STACK.get().poll();
    }
}

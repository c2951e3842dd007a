/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.ExecutionMonitor): only the members this project calls.
 */
package org.knime.core.node;

/**
 * Progress and cancel handle passed to long operations; the stand-in engine reports no progress through it.
 */
public class ExecutionMonitor {

    /** A monitor that nothing observes. */
    public ExecutionMonitor() {
    }
}

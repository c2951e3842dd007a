/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.contextv2.WorkflowContextV2): only the members this project calls.
 */
package org.knime.core.node.workflow.contextv2;

/**
 * Where a workflow is stored.
 */
public final class WorkflowContextV2 {

    private final Object m_locationInfo;

    /** @param locationInfo where it is stored: a local folder, or e.g. a {@link HubSpaceLocationInfo} */
    public WorkflowContextV2(final Object locationInfo) {
        m_locationInfo = locationInfo;
    }

    /** @return where it is stored */
    public Object getLocationInfo() {
        return m_locationInfo;
    }
}

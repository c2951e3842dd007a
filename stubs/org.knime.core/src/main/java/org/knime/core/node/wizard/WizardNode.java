/*
 * Stand-in for the desktop analytics platform's wizard node interface
 * (org.knime.core.node.wizard.WizardNode): only the members this project calls.
 */
package org.knime.core.node.wizard;

/**
 * A node that is shown as a page when a workflow is stepped through as a wizard.
 */
public interface WizardNode {

    /** @return the page content as JSON */
    String getViewRepresentation();

    /** @param selection the selection made on the page, as JSON, or null to clear it */
    void loadViewValue(String selection);
}

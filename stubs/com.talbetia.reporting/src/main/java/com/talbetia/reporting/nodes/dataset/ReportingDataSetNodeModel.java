/*
 * Stand-in for the reporting data-set node model
 * (com.talbetia.reporting.nodes.dataset.ReportingDataSetNodeModel): only the members this project calls.
 */
package com.talbetia.reporting.nodes.dataset;

import org.knime.core.node.NodeModel;

/**
 * Reporting data-set node: marks a report flow; the value of the node it follows is a data set of the report,
 * named by its setting <code>name</code>.
 */
public class ReportingDataSetNodeModel extends NodeModel {

    /** @return the data set name */
    public String getDataSetName() {
        return getSettings().getProperty("name", "data");
    }
}

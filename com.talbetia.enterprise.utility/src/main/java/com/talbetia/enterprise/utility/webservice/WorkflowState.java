package com.talbetia.enterprise.utility.webservice;

/**
 * State of a workflow run through the web service interface.
 */
public enum WorkflowState {
    /** The workflow is running. */
    Running;
}

package com.talbetia.enterprise.server.ws;

/**
 * The web service through which a workflow is run generically, with its inputs and outputs; its remote bean
 * extends it.
 */
public interface GenericWorkflowWebService {
}

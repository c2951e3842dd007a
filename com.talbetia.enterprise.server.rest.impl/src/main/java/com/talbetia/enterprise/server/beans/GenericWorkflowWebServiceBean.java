package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.webservice.GenericWorkflowWebServiceBeanRemote;

/**
 * The generic workflow web service's bean; its interface declares no method.
 */
public class GenericWorkflowWebServiceBean implements GenericWorkflowWebServiceBeanRemote {
}

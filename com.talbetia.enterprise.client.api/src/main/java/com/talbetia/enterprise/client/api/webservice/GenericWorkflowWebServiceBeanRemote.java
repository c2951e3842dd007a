package com.talbetia.enterprise.client.api.webservice;

import com.talbetia.enterprise.server.ws.GenericWorkflowWebService;

import javax.ejb.Remote;

/**
 *
 * @see com.talbetia.enterprise.server.ws.GenericWorkflowWebService
 *
 */
@Remote
public interface GenericWorkflowWebServiceBeanRemote extends GenericWorkflowWebService {

}

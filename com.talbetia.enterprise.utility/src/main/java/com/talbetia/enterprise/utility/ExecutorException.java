/*
 * Checked exception for failures while a workflow executes, declared as a JAX-WS SOAP fault
 * through @WebFault. Besides message and cause, it can carry an ExecutorExceptionBean that
 * getFaultInfo exposes as the fault detail.
 */
package com.talbetia.enterprise.utility;

import javax.xml.ws.WebFault;

/** Exception that can be thrown on problems during execution of a workflow.
 * 
 */
@WebFault(name = "ExecutorException", targetNamespace = "http://www.talbetia.com/soap")
public class ExecutorException extends Exception {
    
    /**
     * Set only by the three constructors that take a bean. The other three leave it null, so
     * getFaultInfo can return null.
     */
    private ExecutorExceptionBean m_faultInfo;

    /**
     * 
     * @return
     *     returns fault bean: ExecutorExceptionBean
     */
    public ExecutorExceptionBean getFaultInfo() {
        return m_faultInfo;
    }

    public ExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExecutorException(String message) {
        super(message);
    }

    public ExecutorException(Throwable cause) {
        super(cause);
    }

    public ExecutorException(String message, ExecutorExceptionBean faultInfo, Throwable cause) {
        super(message, cause);
        m_faultInfo = faultInfo;
    }

    public ExecutorException(String message, ExecutorExceptionBean faultInfo) {
        super(message);
        m_faultInfo = faultInfo;
    }

    public ExecutorException(Throwable cause, ExecutorExceptionBean faultInfo) {
        super(cause);
        m_faultInfo = faultInfo;
    }

}

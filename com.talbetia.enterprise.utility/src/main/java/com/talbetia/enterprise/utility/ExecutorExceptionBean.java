package com.talbetia.enterprise.utility;

import java.io.Serializable;

/**
 * Fault bean of an {@link ExecutorException}: the detail that travels with the exception to a web service client.
 */
public class ExecutorExceptionBean implements Serializable {

    private static final long serialVersionUID = 1L;
}

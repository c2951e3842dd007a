package com.talbetia.enterprise.utility.webservice;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class to transfer service workflow status information.
 * 
 */
@XmlType(name = "WorkflowStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowStatus implements Serializable {
    /**
     * Required and non-nillable in the XML form. The Running default keeps the field set when the
     * no-arg constructor is used.
     */
    @XmlElement(required = true, nillable = false)
    private WorkflowState state = WorkflowState.Running;

    /**
     * 
     * Optionally gives additional detailed information on errors.
     */
    private String message;

    /**
     * Empty constructor.
     */
    public WorkflowStatus() {
        // default constructor needed for web service interface
    }

    /**
     * Creates a new status with the given parameters.
     * 
     * @param state the new state of the workflow
     * @param message an optional status message
     */
    public WorkflowStatus(final WorkflowState state, final String message) {
        // The state must be present, while the message may be null to mean no additional
        // information.
        if (state == null) {
            throw new NullPointerException("Argument must not be null");
        }
        this.state = state;
        this.message = message;
    }

    /**
     * Returns the state.
     * 
     * @return the current state of the workflow
     */
    public WorkflowState getState() {
        return state;
    }

    /**
     * Sets the job state.
     * 
     * @param state the new state for the workflow job
     */
    public void setState(final WorkflowState state) {
        this.state = state;
    }

    /**
     * Returns an (error) message or null if no additional information is available.
     * 
     * @return optional (error) message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Accepts an additional error or status message.
     * 
     * @param message additional status message
     */
    public void setMessage(final String message) {
        this.message = message;
    }
}

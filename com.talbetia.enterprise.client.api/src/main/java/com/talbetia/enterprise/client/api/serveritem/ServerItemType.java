package com.talbetia.enterprise.client.api.serveritem;

/**
 * Server item types.
 *
 */
public enum ServerItemType {

    /** A system folder. */
    SystemFolder("system folder"),

    /** A system workflow. */
    SystemFlow("system workflow"),

    /** An executing flow. */
    ExecFlow("running job"),

    /** A scheduled flow. */
    ScheduledExecFlow("scheduled job"),

    /** A workflow group (folder). */
    WorkflowGroup("workflow group"),

    /** A workflow. */
    Workflow("workflow"),

    /** A workflow template. */
    WorkflowTemplate("workflow template"),

    /** A data file on the server. */
    Data("data file"),

    /** A deleted item. */
    TrashItem("recycle bin item"),

    /** A workflow snapshot */
    Snapshot("snapshot"),
    /**
     * This semicolon ends the constant list; new constants go above it.
     */
    ;

    /** The description to be used. */
    private final String m_description;

    /** Handle enums. */
    private ServerItemType(final String description) {
        // getDescription returns this text; every constant passes a non-empty literal.
        m_description = description;
    }

    /** Return a human readable description of this object.
     * @return A non-null, non-empty string.
     */
    public String getDescription() {
        return m_description;
    }

}

package com.talbetia.enterprise.server.jobs.instances;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;

import java.util.Collection;
import java.util.UUID;

/**
 * A view for reading and changing a job; close it when done.
 */
public interface ReadWriteWorkflowInstanceView extends ReadOnlyWorkflowInstanceView {

    /** @param name the job's name */
    void setCustomName(String name);

    /** @param settings the job's notification settings */
    void setNotificationSettings(NotificationSettings settings);

    /** @param actions the actions run after the job's execution */
    void setActions(Collection<Action> actions);

    /** @param discard whether the job is discarded after its execution */
    void setDiscardAfterExec(boolean discard);

    /** @param schedulerId the id of the schedule that created the job */
    void setSchedulerId(UUID schedulerId);
}

package com.talbetia.enterprise.server.jobs.instances;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.server.jobs.UpdateCounter;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WorkflowState;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * A read view on a job; close it when done.
 */
public interface ReadOnlyWorkflowInstanceView extends AutoCloseable {

    /** @return the job's id */
    UUID getID();

    /** @return the path of the job's workflow */
    String getWorkflowName();

    /** @return the job's owner */
    String getUser();

    /** @return the job's state */
    WorkflowState getState();

    /** @return the job's name given by its owner */
    String getCustomName();

    /** @return the job's notification settings */
    NotificationSettings getNotificationSettings();

    /** @return the node messages of the job */
    Collection<NodeMsg> getNodeMessages();

    /** @return whether the workflow changed after the job was loaded */
    boolean isOutDated();

    /** @return whether the job is swapped out of the executor */
    boolean isSwappedOut();

    /** @return whether the job is kept in the workflow's job pool */
    boolean isInPool();

    /** @return whether the job's workflow has a report */
    boolean isReportFlowJob();

    /** @return when the job was created */
    Optional<ZonedDateTime> getCreatedAt();

    /** @return when the job's execution started */
    Optional<ZonedDateTime> getStartedExecutionAt();

    /** @return when the job's execution finished */
    Optional<ZonedDateTime> getFinishedExecutionAt();

    /** @return the id of the schedule that created the job */
    Optional<UUID> getSchedulerId();

    /** @return whether the job is discarded after its execution */
    boolean isDiscardAfterExec();

    /** @return the actions run after the job's execution */
    Optional<Collection<Action>> getActions();

    /** @return the counter of the job's changes */
    UpdateCounter getLastActivityTime();

    /** @return the job's input parameters */
    Map<String, ExternalNodeData> getInputParameters();

    /** @return the job's outputs */
    Map<String, ExternalNodeData> getJobOutput();

    /** @return the job's properties */
    Map<RepositoryItemProperty, String> getProperties();

    /** @return the mode in which the job executes */
    WorkflowExecutionMode getExecutionMode();

    /** @return whether the job has quickform input nodes left */
    boolean hasMoreQuickformInputNodes();

    /** @return whether the job's execution started */
    boolean hasExecutionStarted();

    /**
     * Releases the view.
     */
    @Override
    void close();
}

/*
 * Lets remote clients create, cancel and list workflow schedules through the shared schedule
 * manager, after checking the caller's repository rights. Scheduling needs EXECUTE on a workflow,
 * cancelling needs WRITE on the schedule item, and listing needs READ on the workflow. Each method
 * builds a response in the request's protocol version and turns any exception into its server
 * message instead of throwing.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.RepositoryFilter;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecRequest;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ICancelSchedExecResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ISchedJobInfoResponse;
import com.talbetia.enterprise.client.api.schedulerbean.IScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoRequest;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionRequest;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.ServerItems;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.jobs.ScheduledJobManager;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.knime.core.util.Version;

/**
 * Schedules of workflows, kept by the server's schedule manager (the same schedules as the REST API's).
 */
public class SchedulerBean extends AbstractBean implements SchedulerBeanRemote {

    /**
     * Looked up from the default application context on each call.
     */
    private static ScheduledJobManager schedules() {
        return ApplicationContext.getDefault().getService(ScheduledJobManager.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IScheduleExecutionResponse schedule(final ScheduleExecutionRequest schedInfo) {
        final ScheduleExecutionResponse response = new ScheduleExecutionResponse(schedInfo.getClientProtocolVersion());
        final String path = schedInfo.getExecInfo().getWorkflowPath();
        try {
            final RepositoryCacheItem workflow;
            // The view is closed once the item is found, so the schedule manager is never called
            // while this read view is open.
            try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
                workflow = check(view.find(path), path, Right.EXECUTE);
            }
            // The EXECUTE check does not test the item's type, so any item other than a workflow
            // is refused here.
            if (!(workflow instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException("'" + path + "' is not a workflow");
            }
            // The schedule runs under the caller's name, with a token of the caller built now.
            final RepositoryCacheScheduleItem item = schedules().schedule((RepositoryCacheWorkflowItem)workflow,
                schedInfo.getExecInfo(), rights().getUsername(), rights().getAuthTokenBuilder().compact(), null);
            // An item that is already discarded when it comes back is reported as a failure, since
            // it has no next run.
            if (item.isDiscarded()) {
                throw new IllegalArgumentException("The schedule of '" + path + "' has no next run");
            }
            // The ID of the schedule's execution info is the job ID given in the answer.
            response.setJobID(item.getExecutionInfo().getId());
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICancelSchedExecResponse cancelScheduledJob(final CancelSchedExecRequest request) {
        final CancelSchedExecResponse response = new CancelSchedExecResponse(request.getClientProtocolVersion());
        try {
            // An unknown ID becomes a NoSuchElementException whose message names it, and that
            // message then becomes the response's message.
            final RepositoryCacheScheduleItem item = schedules().findScheduledJob(request.getJobID())
                .orElseThrow(() -> new NoSuchElementException("No schedule found with ID: " + request.getJobID()));
            // WRITE is checked on the schedule item itself, by its full path.
            check(item, item.getFullPath(), Right.WRITE);
            schedules().cancel(item);
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ISchedJobInfoResponse getScheduledJobInfo(final SchedJobInfoRequest request) {
        final SchedJobInfoResponse response = new SchedJobInfoResponse(request.getClientProtocolVersion());
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final ServerItems items = new ServerItems();
            // The filter carries the server's own version and admits only scheduled flows, so only
            // those are collected; the cast below relies on that.
            final RepositoryFilter filter = new RepositoryFilter(new Version(KnimeServerConstants.KNIME_SERVER_VERSION));
            filter.setTypeList(ServerItemType.ScheduledExecFlow);
            // READ on the workflow is checked first; its items are then collected with the
            // caller's rights.
            Server2RepositoryBean.addItems(check(view.find(request.getWorkflow()), request.getWorkflow(), Right.READ),
                filter, rights(), items);
            response.setScheduledJobInfo(items.values().stream().map(ScheduledItem.class::cast)
                .collect(Collectors.toList()));
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
            // On failure the list is set to an empty list, so the answer never carries a partly
            // collected list.
            response.setScheduledJobInfo(List.of());
        }
        return response;
    }
}

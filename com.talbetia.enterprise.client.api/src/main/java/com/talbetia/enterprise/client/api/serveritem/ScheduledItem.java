package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A scheduled report or workflow job.
 *
 */
public final class ScheduledItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** The type for all items of this class. */
    public static final ServerItemType TYPE = ServerItemType.ScheduledExecFlow;

    /**
     * Schedule id; it is also part of the item path after '?' and the only basis of equals and
     * hashCode.
     */
    private String m_id;

    private ExecutionInfo m_execInfo;

    private boolean m_isReport;

    private int m_failures;

    /**
     * @param id the id of this scheduled item. Each schedule has a unique one assigned from the appservice.
     * @param perm the current user's permission associated with this workflow
     * @param workflowPath the workflow's path on the repository.
     * @param owner the uid of the user that saved the workflow.
     * @param pastFailures the number of previous failures.
     * @param isReport <code>true</code> indicates that this item is a report, otherwise an analyze job
     * @param execInfo Detailed information about the job and schedule.
     */
    public ScheduledItem(final String id, final Permission perm, final String workflowPath, final String owner,
        final int pastFailures,
        final boolean isReport,
        final ExecutionInfo execInfo) {
        super(workflowPath + "?" + QueryUtils.getScheduledQueryFromID(id), owner, perm);
        m_id = id;
        m_isReport = isReport;
        m_failures = pastFailures;
        // A subclass instance is converted to a plain ExecutionInfo, so an item built here always
        // holds exactly that class.
        if (execInfo.getClass().equals(ExecutionInfo.class)) {
            m_execInfo = execInfo;
        } else {
            m_execInfo = new ExecutionInfo(execInfo);
        }
    }

    /**
     * @return the isReport <code>true</code> indicates that this item is a report, otherwise an analyze job
     */
    public boolean isReport() {
        return m_isReport;
    }

    /**
     * @return the execution/schedule information.
     */
    public ExecutionInfo getExecutionInfo() {
        return m_execInfo;
    }

    /**
     * @return how many times this job failed in the past.
     */
    public int getNumberOfFailures() {
        return m_failures;
    }

    /**
     * @return the id of this workflow. e.g. server:scheduled:id:e82be6ca-afa1-4e18-beef-c9031ba31ffa
     */
    public String getId() {
        return m_id;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentical(final ServerItem item) {
        if (item instanceof ScheduledItem) {
            ScheduledItem si = (ScheduledItem)item;

            boolean identical = super.isIdentical(item);
            identical &= getName().equals(item.getName());
            identical &= m_failures == si.m_failures;
            identical &= m_id.equals(si.m_id);
            identical &= m_execInfo.equals(si.m_execInfo);
            identical &= m_isReport == si.m_isReport;
            return identical;
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ScheduledItem)) {
            return false;
        }
        return ((ScheduledItem)o).getId().equals(getId());
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected char getParentSeparator() {
        return '?';
    }

    /** required for the {@link Externalizable} interface. */
    public ScheduledItem() {
        // empty, for externalizable
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version) throws IOException,
        ClassNotFoundException {
        // Legacy fields come first, in the order writeExternalOverwrite writes them. Only streams
        // from 20151104 on also carry the full ExecutionInfo.
        m_id = in.readUTF();
        String name = ServerUtils.readStringCheckNull(in);
        Date nextDate = (Date)in.readObject();

        m_isReport = in.readBoolean();
        // Read in every version but used only by the pre-20151104 conversion.
        boolean isRepeating = in.readBoolean();

        // Below this version the stream ends after the repeat flag; failures stay 0 and no mails
        // are set.
        if (version >= 20120725) {
            long interval = in.readLong();
            m_failures = in.readInt();

            String s = ServerUtils.readStringCheckNull(in);
            String[] emails = null;
            if (!StringUtils.isEmpty(s)) {
                emails = s.split(",");
            }

            if (version >= 20151104) {
                // The full ExecutionInfo replaces everything derived from the legacy name, date,
                // interval and mails.
                m_execInfo = (ExecutionInfo)in.readObject();
            } else {
                // convert old schedule to new format
                ZonedDateTime start = ZonedDateTime.ofInstant(nextDate.toInstant(), ZoneId.systemDefault());
                JobSchedule schedule = null;
                // The interval is in milliseconds. Above one day (86400000) the job repeats by
                // whole days, e.g. 172800000 gives 2. Above one hour it repeats by hours, e.g.
                // 7200000 gives 2, and exactly one day gives 24.
                if (interval > 86400000L) {
                    schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false,
                        (int)(interval / 86400000L));
                } else if (interval > 3600000L) {
                    schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false,
                        interval / 3600000L);
                } else if (isRepeating) {
                    // A repeating job of at most one hour repeats by minutes, e.g. 900000 gives
                    // 15. A non-repeating one runs once at the stored date.
                    schedule = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false,
                        interval / 60000L);
                } else {
                    schedule = new JobSchedule(start);
                }
                // Built from the item's own path, the legacy name and the derived schedule, with
                // empty collections and false flags elsewhere.
                m_execInfo = new ExecutionInfo(getPath(), Collections.emptyList(),
                    Collections.emptyMap(), false, false, false, name, schedule,
                    Collections.emptyMap());
                m_execInfo.setNotificationSettings(new NotificationSettings(emails));
            }
        } else {
            // convert old schedule to new format
            JobSchedule schedule = new JobSchedule(ZonedDateTime.ofInstant(nextDate.toInstant(), ZoneId.systemDefault()));
            // The oldest streams carry no interval, so the job becomes a single run at the stored
            // date.
            m_execInfo = new ExecutionInfo(getPath(), Collections.emptyList(),
                Collections.emptyMap(), false, false, false, name, schedule,
                Collections.emptyMap());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out) throws IOException {
        out.writeUTF(m_id);
        ServerUtils.writeStringCheckNull(out, m_execInfo.getTargetName());
        // With no next run, year 0 in the system zone is written instead. The legacy reader calls
        // toInstant on this date, so null would fail.
        out.writeObject(Date.from(m_execInfo.getSchedule().getNext().orElse(ZonedDateTime.of(0, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault()))
            .toInstant()));
        out.writeBoolean(m_isReport);
        JobSchedule schedule = m_execInfo.getSchedule();
        // The legacy layout holds only a plain interval. It is filled only for repeating schedules
        // with an include-all filter; every other schedule writes 0.
        out.writeBoolean(schedule instanceof RepeatingJobSchedule);
        if (schedule instanceof RepeatingJobSchedule
            && ((RepeatingJobSchedule)schedule).getFilter().equals(ScheduleFilter.includeAll())) {
            out.writeLong(((RepeatingJobSchedule)schedule).getDelayInMillis());
        } else {
            out.writeLong(0L);
        }
        out.writeInt(m_failures);

        NotificationSettings ns = m_execInfo.getNotificationSettings();
        // An empty address list is written as null. Otherwise Arrays.toString gives e.g. [a, b],
        // and trimming the brackets leaves "a, b".
        if (ns.getEmails().length == 0) {
            ServerUtils.writeStringCheckNull(out, null);
        } else {
            String arrayStr = Arrays.toString(ns.getEmails());
            ServerUtils.writeStringCheckNull(out, arrayStr.substring(1, arrayStr.length() - 1));
        }
        // Written last, after all legacy fields, matching the 20151104 branch in
        // readExternalOverwrite.
        out.writeObject(m_execInfo);
    }

    @Override
    public String getName() {
        // The name comes from the execution info's target name and is not stored separately.
        return m_execInfo.getTargetName();
    }
}

package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.Optional;

/**
 * Defines a recurring job schedule, i.e. schedules that are started at a given time and then continue to be started
 * again and again after a fixed delay. Furthermore, it is possible to set an end date when this recurring schedule is
 * finally terminated.
 *
 */
public abstract class RepeatingJobSchedule extends JobSchedule {

    private static final long serialVersionUID = 8420986638206940262L;

    private ZonedDateTime m_endTime;

    private boolean m_skipIfPreviousJobStillRunning;

    private ScheduleFilter m_filter;

    /**
     * Used for externalization. The end time and filter stay null until readExternal runs, and
     * hashCode needs a non-null filter.
     */
    protected RepeatingJobSchedule() {

    }

    /**
     * Reuse this to create a child job schedule
     * @param start
     * @param end
     * @param filter the schedule filter to use, must not be null
     * @param skipIfPreviousStillRunning whether to skip the new job if the previous one was still running
     */
    @JsonCreator
    protected RepeatingJobSchedule(@JsonProperty("start") final ZonedDateTime start,
        @JsonProperty("end") final ZonedDateTime end, @JsonProperty("filter") final ScheduleFilter filter,
        @JsonProperty("skipIfStillRunning") final boolean skipIfPreviousStillRunning) {
        super(start);
        m_endTime = end;
        // The filter is required because getNext, hashCode and writeExternal use it without a null
        // check. ScheduleFilter.includeAll() gives a filter that matches every date.
        if (filter == null) {
            throw new IllegalArgumentException("Schedule filter must not be null");
        }
        m_filter = filter;
        m_skipIfPreviousJobStillRunning = skipIfPreviousStillRunning;
    }

    /**
     * @return the end date after which this schedule should not execute anymore.
     */
    @JsonProperty("end")
    public Optional<ZonedDateTime> getEnd() {
        // A null end time means the schedule never ends; getNext then searches only up to a
        // cut-off year.
        return Optional.ofNullable(m_endTime);
    }

    @JsonIgnore
    @Override
    public Optional<ZonedDateTime> getNext() {

        // Add a small delta to the current timestamp. This is necessary because some
        // time intervals are end-exclusive in delayUnitsBetween(), so if the new time interval
        // ends exactly at 'latest', it is not included and the resulting date is equal to start time.
        ZonedDateTime latest = ZonedDateTime.now().plusSeconds(1L);

        final TemporalAmount delay = getDelay();

        // For delays with units of estimated duration or delays longer than 30 seconds,
        // move the reference point a bit further into the future.
        if (delay.getUnits().stream().anyMatch(unit -> unit.isDurationEstimated())
            || Duration.ofSeconds(30).minus(Duration.from(delay)).isNegative()) {

            // The order of the two tests matters. Duration.from accepts only exact units and DAYS,
            // and it is reached only when no unit is estimated. Example: a 5-minute delay moves
            // the reference to now + 11 s, while a 20-second delay keeps it at now + 1 s.
            latest = latest.plusSeconds(10);
        }

        // A start that is not before the reference is used as the next execution as is.
        ZonedDateTime next = getStart();

        // compute the next scheduled execution
        if (getStart().isBefore(latest)) {
            // Jump close to the reference in one step instead of adding the delay repeatedly from
            // a start far in the past. The loop below finishes the last steps.
            TemporalAmount d = delayUnitsBetween(getStart(), latest);
            next = getStart().plus(d);
        }

        // advance until the next execution is no longer before the reference time
        while (next.isBefore(latest)) {
            next = next.plus(delay);
        }

        // if this schedule has an end time and the next execution is after that time,
        // there should be nothing; without an end time only a limited number of years is searched
        final int years = 86400000L % getDelayInMillis() == 0 ? 8 : 100;

        // 86,400,000 ms is one day. A delay that divides a day evenly searches 8 years ahead, and
        // any other delay searches 100. Example: 1 hour (3,600,000 ms) gives 8, and 7 days
        // (604,800,000 ms) gives 100. A delay of 0 ms throws ArithmeticException.
        ZonedDateTime end = getEnd().orElse(ZonedDateTime.of(latest.getYear() + years, 1, 1, 0, 0, 0, 0,
            ZoneId.systemDefault()));
        // This skips times the filter rejects, but stops at the end so that a filter matching
        // nothing cannot loop forever.
        while (!m_filter.include(next) && next.isBefore(end)) {
            next = next.plus(delay);
        }

        // The loop can also stop at the end without a match, so both conditions are checked again.
        // The end itself counts as inside the schedule.
        if (m_filter.include(next) && !next.isAfter(end)) {
            return Optional.of(next);
        }
        return Optional.empty();
    }

    /**
     * @return true if a new job execution should be skipped if the previous is still running.
     */
    @JsonProperty("skipIfStillRunning")
    public boolean skipIfPreviousJobStillRunning() {
        return m_skipIfPreviousJobStillRunning;
    }

    @JsonProperty("filter")
    public ScheduleFilter getFilter() {
        return m_filter;
    }

    /**
     * @return the delay between executions
     */
    public abstract TemporalAmount getDelay();

    /**
     * @return The delay between executions in milliseconds.
     */
    @JsonIgnore
    public abstract long getDelayInMillis();

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The field order must match readExternal: superclass state, nullable end time, skip flag,
        // then filter.
        super.writeExternal(out);
        ServerUtils.writeObjectCheckNull(out, m_endTime);
        out.writeBoolean(m_skipIfPreviousJobStillRunning);
        out.writeObject(m_filter);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_endTime = (ZonedDateTime)ServerUtils.readObjectCheckNull(in);
        m_skipIfPreviousJobStillRunning = in.readBoolean();
        m_filter = (ScheduleFilter)in.readObject();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (m_endTime == null ? 0 : m_endTime.hashCode());
        result = prime * result + (m_skipIfPreviousJobStillRunning ? 1231 : 1237);
        result = prime * result + m_filter.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        final RepeatingJobSchedule other = (RepeatingJobSchedule)obj;
        if (Objects.equals(m_endTime, other.m_endTime) && m_skipIfPreviousJobStillRunning == other.m_skipIfPreviousJobStillRunning
            && Objects.equals(m_filter, other.m_filter)) {
            return true;
        }
        return false;
    }

    /**
     * Computes the units between two date time
     * @param reference the start time
     * @param input the end time
     * @return the delay in units
     */
    protected abstract TemporalAmount delayUnitsBetween(final ZonedDateTime reference, final ZonedDateTime input);

}

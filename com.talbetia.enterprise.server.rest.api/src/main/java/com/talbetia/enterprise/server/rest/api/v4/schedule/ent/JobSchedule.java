/*
 * Holds an immutable description of when a scheduled job runs: a required start time, an optional
 * end time and next execution, two flags, an optional repeat delay with its unit, and an optional
 * filter. Jackson builds instances through the annotated constructor when reading JSON, and code
 * builds them through JobScheduleBuilder. The builder's build() checks the start time and then
 * resets itself, so one builder can produce several schedules in turn. equals and hashCode cover
 * all eight fields, and toString gives a short readable summary that embeds the filter's own
 * toString.
 */
package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * DTO class for scheduled job schedules.
 *
 *
 */
public class JobSchedule {

    /**
     * Type of the delay.
     */
    public static enum DelayType {
        /** minutes */
        MINUTES("MINUTES"),
        /** hours */
        HOURS("HOURS"),
        /** days */
        DAYS("DAYS");

        /**
         * Each constant passes its own name here, so getType() returns the same text as name().
         */
        private final String m_type;

        private DelayType(final String type) {
            m_type = type;
        }

        /**
         * @return the delay type
         */
        public String getType() {
            return m_type;
        }
    }

    /**
     * Never null: both the constructor and the builder reject a null start time.
     */
    private final ZonedDateTime m_startTime;

    private final @Nullable ZonedDateTime m_endTime;

    private final @Nullable ZonedDateTime m_nextScheduledExecution;

    private final boolean m_disabled;

    private final boolean m_skipIfPreviousJobStillRunning;

    /**
     * The constructor does not require delay and delayType to be set together; each is stored
     * independently.
     */
    private final @Nullable Long m_delay;

    private final @Nullable DelayType m_delayType;

    private final @Nullable ScheduleFilter m_filter;

    @JsonCreator
    public JobSchedule(@JsonProperty("startTime") final ZonedDateTime startTime,
        @JsonProperty("endTime") final @Nullable ZonedDateTime endTime,
        @JsonProperty("nextScheduledExecution") final @Nullable ZonedDateTime nextScheduledExecution,
        @JsonProperty("disabled") final boolean disabled,
        @JsonProperty("skipIfPreviousJobStillRunning") final boolean skipIfPreviousJobStillRunning,
        @JsonProperty("delay") final @Nullable Long delay,
        @JsonProperty("delayType") final @Nullable DelayType delayType,
        @JsonProperty("filter") final @Nullable ScheduleFilter filter) {
        // A JSON body without startTime, or with it null, fails here with a NullPointerException
        // carrying this message. The remaining arguments, including the filter object, are stored
        // as passed.
        m_startTime = Objects.requireNonNull(startTime, "startTime must not be null");
        m_endTime = endTime;
        m_nextScheduledExecution = nextScheduledExecution;
        m_disabled = disabled;
        m_skipIfPreviousJobStillRunning = skipIfPreviousJobStillRunning;
        m_delay = delay;
        m_delayType = delayType;
        m_filter = filter;
    }

    /**
     * @return the startTime
     */
    @JsonProperty("startTime")
    public ZonedDateTime getStartTime() {
        return m_startTime;
    }

    /**
     * @return the end time
     */
    @JsonProperty("endTime")
    public @Nullable ZonedDateTime getEndTime() {
        return m_endTime;
    }

    /**
     * @return the next time the schedule will launch a job
     */
    @JsonProperty("nextScheduledExecution")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public @Nullable ZonedDateTime getNextScheduledExecution() {
        // NON_NULL leaves this property out of the JSON output when no next execution is known.
        // getEndTime carries no such annotation.
        return m_nextScheduledExecution;
    }

    /**
     * @return <code>true</code> if this schedule is disabled
     */
    @JsonProperty("disabled")
    public boolean isDisabled() {
        return m_disabled;
    }

    /**
     * @return <code>true</code> if a new execution will be skipped if a previous still running
     */
    @JsonProperty("skipIfPreviousJobStillRunning")
    public boolean isSkipIfPreviousJobStillRunning() {
        return m_skipIfPreviousJobStillRunning;
    }

    /**
     * @return the amount of time between two executions
     */
    @JsonProperty("delay")
    public @Nullable Long getDelay() {
        return m_delay;
    }

    /**
     * @return the type of {@link #getDelay() delay}
     */
    @JsonProperty("delayType")
    public @Nullable DelayType getDelayType() {
        return m_delayType;
    }

    /**
     * @return a schedule filter
     */
    @JsonProperty("filter")
    public @Nullable ScheduleFilter getFilter() {
        return m_filter;
    }

    /**
     * The builder starts with every reference unset and both flags false.
     */
    public static JobScheduleBuilder builder() {
        return new JobScheduleBuilder();
    }

    /**
     * Its fields stay package-private and start null until the setters fill them. A schedule is
     * only produced once startTime has been given.
     */
    public static class JobScheduleBuilder {

        @Nullable
        ZonedDateTime m_startTime;

        @Nullable
        ZonedDateTime m_endTime;

        @Nullable
        ZonedDateTime m_nextScheduledExecution;

        boolean m_disabled;

        boolean m_skipIfPreviousJobStillRunning;

        @Nullable
        Long m_delay;

        @Nullable
        DelayType m_delayType;

        @Nullable
        ScheduleFilter m_filter;

        public JobScheduleBuilder startTime(final ZonedDateTime startTime) {
            m_startTime = startTime;
            return this;
        }

        public JobScheduleBuilder endTime(final ZonedDateTime endTime) {
            m_endTime = endTime;
            return this;
        }

        public JobScheduleBuilder nextScheduledExecution(final @Nullable ZonedDateTime nextScheduledExecution) {
            m_nextScheduledExecution = nextScheduledExecution;
            return this;
        }

        public JobScheduleBuilder disabled(final boolean disabled) {
            m_disabled = disabled;
            return this;
        }

        public JobScheduleBuilder skipIfPreviousJobStillRunning(final boolean skipIfPreviousJobStillRunning) {
            m_skipIfPreviousJobStillRunning = skipIfPreviousJobStillRunning;
            return this;
        }

        public JobScheduleBuilder delay(final Long delay) {
            m_delay = delay;
            return this;
        }

        public JobScheduleBuilder delayType(final DelayType delayType) {
            m_delayType = delayType;
            return this;
        }

        public JobScheduleBuilder filter(final ScheduleFilter filter) {
            m_filter = filter;
            return this;
        }

        public JobSchedule build() {
            // The null check runs before reset(), so a failed build leaves the builder's values in
            // place for a retry.
            JobSchedule jobSchedule = new JobSchedule(Objects.requireNonNull(m_startTime, "startTime must not be null"),
                m_endTime, m_nextScheduledExecution, m_disabled, m_skipIfPreviousJobStillRunning, m_delay, m_delayType,
                m_filter);
            // Clearing after each build means a second build() without calling startTime(...)
            // again throws rather than reusing old values.
            reset();
            return jobSchedule;
        }

        public void reset() {
            m_startTime = null;
            m_endTime = null;
            m_nextScheduledExecution = null;
            // The flags return to false, the same state a newly created builder has.
            m_disabled = false;
            m_skipIfPreviousJobStillRunning = false;
            m_delay = null;
            m_delayType = null;
            m_filter = null;
        }

    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal schedules get equal hash
        // codes.
        return Objects.hash(m_delay, m_delayType, m_disabled, m_endTime, m_filter, m_nextScheduledExecution,
            m_skipIfPreviousJobStillRunning, m_startTime);
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // JobSchedule.
        if (getClass() != obj.getClass()) {
            return false;
        }
        JobSchedule other = (JobSchedule)obj;
        // delayType can use == because each enum constant exists only once.
        if (Objects.equals(m_delay, other.m_delay) && m_delayType == other.m_delayType && m_disabled == other.m_disabled
            && Objects.equals(m_endTime, other.m_endTime) && Objects.equals(m_filter, other.m_filter)
            && Objects.equals(m_nextScheduledExecution, other.m_nextScheduledExecution)
            && m_skipIfPreviousJobStillRunning == other.m_skipIfPreviousJobStillRunning
            && Objects.equals(m_startTime, other.m_startTime)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // The start time is always printed; the end, the repetition and the filter are appended
        // only when set.
        buf.append("Start: ").append(m_startTime);

        if (m_endTime != null) {
            buf.append(", end: ").append(m_endTime);
        }

        // Copying the nullable field into a local lets the null check below apply to its later use
        // under the @Nullable analysis.
        DelayType delayType = m_delayType;
        if (delayType != null) {
            // No separator is added between amount and unit, so a delay of 15 with HOURS prints as
            // "repeating every 15hours".
            buf.append(", repeating every ").append(m_delay).append(delayType.name().toLowerCase());
        }

        ScheduleFilter filter = m_filter;
        if (filter != null) {
            buf.append(", filter: ").append(filter.toString());
        }

        return buf.toString();
    }
}

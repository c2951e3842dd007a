package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.Optional;

/**
 * A job schedule that repeats between start and end in an interval (delay) of multiples of a minute.
 */
public class RepeatByMinuteJobSchedule extends RepeatingJobSchedule {

    private static final long serialVersionUID = -5745486811113348291L;
    
    private Duration m_delay;

    /** Empty constructor for de-serialization. */
    public RepeatByMinuteJobSchedule() {
    }

    /**
     * Creates a new {@link RepeatByMinuteJobSchedule schedule} with a defined delay interval for re-schedules.
     *
     * @param start time of first scheduled execution
     * @param end time at which execution stops
     * @param filter a filter for executions
     * @param skipIfPreviousStillRunning if the previous execution is still running when the next job is about to be (re)scheduled
     * @param delayByMinute the delay between two jobs, given in minutes
     */
    public RepeatByMinuteJobSchedule(final ZonedDateTime start,
        final ZonedDateTime end, final ScheduleFilter filter, final boolean skipIfPreviousStillRunning,
        final long delayByMinute) {
        super(start, end, filter, skipIfPreviousStillRunning);
        // Zero or negative is rejected because delayUnitsBetween divides by the whole-minute
        // count.
        if (delayByMinute <= 0) {
            throw new IllegalArgumentException("The delay in minutes must be positive: " + delayByMinute);
        }
        m_delay = Duration.ofMinutes(delayByMinute);
    }

    /**
     * Creates a new {@link RepeatByMinuteJobSchedule schedule} with a defined delay interval for re-schedules.
     *
     * @param start time of first scheduled execution
     * @param end time at which execution stops
     * @param filter a filter for executions
     * @param skipIfPreviousStillRunning if the previous execution is still running when the next job is about to be (re)scheduled
     * @param delayByMinute the delay between two jobs in minutes
     */
    @JsonCreator
    private RepeatByMinuteJobSchedule(@JsonProperty("start") final ZonedDateTime start,
        @JsonProperty("end") final ZonedDateTime end, @JsonProperty("filter") final ScheduleFilter filter,
        @JsonProperty("skipIfStillRunning") final boolean skipIfPreviousStillRunning,
        @JsonProperty("delay") final Duration delayByMinute) {
        super(start, end, filter, skipIfPreviousStillRunning);
        // The delay must be a positive whole number of minutes, because the methods below work
        // on toMinutes().
        if (delayByMinute.toMinutes() <= 0
            || !delayByMinute.equals(Duration.ofMinutes(delayByMinute.toMinutes()))) {
            throw new IllegalArgumentException("The delay must be a positive number of whole minutes: "
                + delayByMinute);
        }
        m_delay = delayByMinute;
    }

    /** {@inheritDoc} */
    @JsonProperty("delay")
    @Override
    public Duration getDelay() {
        return m_delay;
    }


    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
         super.writeExternal(out);
         // This is appended after the base fields, and readExternal must read it at the same
         // position.
         out.writeObject(m_delay);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_delay = (Duration)in.readObject();
    }


    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public long getDelayInMillis() {
        // Example: a 15-minute delay gives 15 * 60,000 = 900,000 ms.
        return m_delay.toMillis();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        Optional<ZonedDateTime> next = getNext();
        if (next.isPresent()) {
            // The text is plural only for more than one whole minute.
            return new StringBuilder("next execution at ").append(next.get()).append(", repeating every ")
                .append(m_delay.toMinutes() > 1 ? (m_delay.toMinutes() + " minutes") : "minute").toString();
        }
        return new StringBuilder("no more executions (last was before ").append(getEnd()).append(")").toString();
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + m_delay.hashCode();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        RepeatByMinuteJobSchedule other = (RepeatByMinuteJobSchedule) obj;

        // Duration equality compares seconds and nanoseconds, so two delays of equal length are
        // equal.
        return Objects.equals(m_delay, other.m_delay);

    }

    /**
     * Calculates the difference in full minutes between t1 and t2, rounded down to a multiple of the delay, to get a reference point for
     * the repetition.
     * @param t1
     * @param t2
     * @return the whole multiples of the delay between t1 and t2
     */
    @Override
    protected TemporalAmount delayUnitsBetween(final ZonedDateTime t1, final ZonedDateTime t2) {
        // This counts elapsed whole minutes and drops any partial minute. The result is negative
        // if t2 is before t1.
        long minutes =  ChronoUnit.MINUTES.between(t1, t2);
        // Integer division truncates toward zero. Example: 50 minutes between with a 15-minute
        // delay gives 50 / 15 * 15 = 45 minutes.
        return Duration.ofMinutes(minutes / m_delay.toMinutes() *  m_delay.toMinutes());
    }

}

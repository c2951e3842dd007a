package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.Optional;

/**
 * A job schedule that repeats between start and end in an interval (delay) of multiples of a day.
 */
public class RepeatByDayJobSchedule extends RepeatingJobSchedule {
    private static final long serialVersionUID = 8464475801474098814L;

    /**
     * Only the days part of this Period is used by getDelayInMillis, toString and
     * delayUnitsBetween; months and years play no role there.
     */
    private Period m_delay;


    /** Empty constructor for de-serialization. */
    public RepeatByDayJobSchedule() {
    }

    /**
     * Creates a new {@link RepeatByDayJobSchedule schedule} with a defined delay interval for re-schedules.
     *
     * @param start time of first scheduled execution
     * @param end time at which execution stops
     * @param filter a filter for executions
     * @param skipIfPreviousStillRunning if the previous execution is still running when the next job is about to be (re)scheduled
     * @param delayByDay the delay between two jobs, given in days
     */
    public RepeatByDayJobSchedule(final ZonedDateTime start,
        final ZonedDateTime end, final ScheduleFilter filter, final boolean skipIfPreviousStillRunning,
        final int delayByDay) {
        super(start, end, filter, skipIfPreviousStillRunning);
        // Zero or negative is rejected because delayUnitsBetween divides by the day count.
        if (delayByDay <= 0) {
            throw new IllegalArgumentException("The delay in days must be positive: " + delayByDay);
        }
        m_delay = Period.ofDays(delayByDay);
    }

    /**
     * Creates a new {@link RepeatByDayJobSchedule schedule} with a defined delay interval for re-schedules.
     *
     * @param start time of first scheduled execution
     * @param end time at which execution stops
     * @param filter a filter for executions
     * @param skipIfPreviousStillRunning if the previous execution is still running when the next job is about to be (re)scheduled
     * @param delayByDays the delay between two jobs in days
     */
    @JsonCreator
    private RepeatByDayJobSchedule(@JsonProperty("start") final ZonedDateTime start,
        @JsonProperty("end") final ZonedDateTime end, @JsonProperty("filter") final ScheduleFilter filter,
        @JsonProperty("skipIfStillRunning") final boolean skipIfPreviousStillRunning,
        @JsonProperty("delay") final Period delayByDays) {
        super(start, end, filter, skipIfPreviousStillRunning);
        // Period.isNegative is true if any unit is negative. A delay without days, such as P1M, is
        // refused too, because delayUnitsBetween divides by getDays().
        if (delayByDays.isNegative() || delayByDays.getDays() == 0) {
            throw new IllegalArgumentException("The delay in days must be positive: " + delayByDays);
        }
        m_delay = delayByDays;
    }

    /** Delay between two executions.
     * @return the delay in days, never null.
     */
    @JsonProperty("delay")
    @Override
    public Period getDelay() {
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
        m_delay = (Period)in.readObject();
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public long getDelayInMillis() {
        // The long literals keep the product from overflowing int. Days count as a fixed 24 hours.
        // Example: a 2-day delay gives 2 * 86,400,000 = 172,800,000 ms.
        return m_delay.getDays() * 24l * 60L * 60L * 1000L;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        Optional<ZonedDateTime> next = getNext();
        if (next.isPresent()) {
            // The text is plural only for more than one day.
            return new StringBuilder("next execution at ").append(next.get()).append(", repeating every ")
                .append(m_delay.getDays() > 1 ? (m_delay.getDays() + " days") : "day").toString();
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
        RepeatByDayJobSchedule other = (RepeatByDayJobSchedule)obj;

        // Period equality compares years, months and days separately.
        return Objects.equals(m_delay, other.m_delay);

    }

    /**
     * Calculates the difference in full days between t1 and t2, rounded down to a multiple of the delay, to get a reference point for
     * the repetition.
     *
     * @param t1
     * @param t2
     * @return the whole multiples of the delay between t1 and t2
     */
    @Override
    protected TemporalAmount delayUnitsBetween(final ZonedDateTime t1, final ZonedDateTime t2) {
        // Whole days are counted and a partial day is dropped; the difference is negative if t2 is
        // before t1.
        long daysBetween =  ChronoUnit.DAYS.between(t1, t2);
        // Integer division truncates toward zero before multiplying. Example: 7 days between with
        // a 3-day delay gives 7 / 3 * 3 = 6 days.
        return Period.ofDays((int)(daysBetween / m_delay.getDays()) *  m_delay.getDays());
    }

}

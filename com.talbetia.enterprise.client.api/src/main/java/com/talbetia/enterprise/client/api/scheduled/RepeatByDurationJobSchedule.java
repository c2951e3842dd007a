package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * A repeating job schedule based on a duration delay.
 */
public class RepeatByDurationJobSchedule extends RepeatingJobSchedule {
    private static final long serialVersionUID = -3745389709384771521L;

    private Duration m_delay;

    /** Empty constructor for de-serialization. */
    public RepeatByDurationJobSchedule() {
    }

    /**
     * Creates a new {@link RepeatByDurationJobSchedule schedule} with a defined delay interval for re-schedules.
     *
     * @param start time of first scheduled execution
     * @param end time at which execution stops
     * @param filter a filter for executions
     * @param skipIfPreviousStillRunning if the previous execution is still running when the next job is about to be (re)scheduled
     * @param delay the delay between two jobs, must be positive
     */
    @JsonCreator
    public RepeatByDurationJobSchedule(@JsonProperty("start") final ZonedDateTime start,
        @JsonProperty("end") final ZonedDateTime end, @JsonProperty("filter") final ScheduleFilter filter,
        @JsonProperty("skipIfStillRunning") final boolean skipIfPreviousStillRunning,
        @JsonProperty("delay") final Duration delay) {
        super(start, end, filter, skipIfPreviousStillRunning);
        // A null delay fails here with a NullPointerException before the sign check. Zero and
        // negative values are rejected.
        if (delay.isNegative() || delay.isZero()) {
            throw new IllegalArgumentException("Delay must be positive:" + delay);
        }
        m_delay = delay;
    }

    /** {@inheritDoc} */
    @Override
    @JsonProperty("delay")
    public Duration getDelay() {
        return m_delay;
    }

    /** {@inheritDoc} */
    @JsonIgnore
    @Override
    public long getDelayInMillis() {
        // Any part below one millisecond is dropped. Example: 90 seconds gives 90,000 ms.
        return m_delay.toMillis();
    }

    /** {@inheritDoc} */
    @Override
    protected TemporalAmount delayUnitsBetween(final ZonedDateTime t1, final ZonedDateTime t2) {
        // This is always zero, whatever t1 and t2 are. The day, hour and minute schedules instead
        // return the largest multiple of their delay between t1 and t2.
        return  Duration.ofMillis(0);  // = zero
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
}

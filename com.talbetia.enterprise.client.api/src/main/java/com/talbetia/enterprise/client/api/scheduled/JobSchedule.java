package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

/**
 * The base class for all job schedules. A plain job schedule executes once at its start time; subclasses repeat
 * the execution in intervals.
 * 
 * @see RepeatByMinuteJobSchedule
 * @see RepeatByHourJobSchedule
 * @see RepeatByDayJobSchedule
 * @see RepeatByDurationJobSchedule
 * @see RepeatingJobSchedule
 */
@com.fasterxml.jackson.annotation.JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonTypeName("com.talbetia.enterprise.client.api.scheduled.JobSchedule")
@JsonSubTypes({
    // The type names stored in "@class" are these fully qualified strings. Stored JSON only reads
    // back while the strings stay unchanged, even if a class is renamed or moved.
    @JsonSubTypes.Type(value = RepeatByMinuteJobSchedule.class,
        name = "com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule"),
    @JsonSubTypes.Type(value = RepeatByHourJobSchedule.class,
        name = "com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule"),
    @JsonSubTypes.Type(value = RepeatByDayJobSchedule.class,
        name = "com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule"),
    @JsonSubTypes.Type(value = RepeatByDurationJobSchedule.class,
        name = "com.talbetia.enterprise.client.api.scheduled.RepeatByDurationJobSchedule")})
public class JobSchedule implements Externalizable {

    // Serialized streams carry this value, and a mismatch makes them unreadable, so keep it fixed.
    private static final long serialVersionUID = -3681151217538455102L;

    private ZonedDateTime m_startTime;

    private boolean m_disabled;



    /** Empty constructor for de-serialization. */
    public JobSchedule() {
    }

    /**
     * Creates a new schedule with a single launch defined by start.
     * 
     * @param start initial launch of job
     */
    @JsonCreator
    public JobSchedule(@JsonProperty("start") final ZonedDateTime start) {
        // A null start is rejected because getNext, hashCode and toString dereference it. The
        // no-arg constructor leaves it null until readExternal runs.
        if (start == null) {
            throw new IllegalArgumentException("Start time must not be null");
        }
        m_startTime = start;
    }

    /** @return true if scheduling is completely disabled. */
    @JsonProperty("disabled")
    public boolean isDisabled() {
        return m_disabled;
    }

    /** @param b true if scheduling should be disabled */
    @JsonProperty("disabled")
    public void setDisabled(final boolean b) {
        m_disabled = b;
    }

    /**
     * The next execution.
     * @return the start if it is after now, otherwise an {@code Optional.empty()}
     */
    @JsonIgnore
    public Optional<ZonedDateTime> getNext() {
        // This is checked against the current clock on every call, so the result changes over
        // time. A start equal to now counts as past.
        return (m_startTime.isAfter(ZonedDateTime.now()) ? Optional.of(m_startTime) : Optional.empty());
    }

    /** @return the initial launch of the schedule. */
    @JsonProperty("start")
    public ZonedDateTime getStart() {
        return m_startTime;
    }


    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // This version marker heads the stream. readExternal reads and discards it, so it must
        // stay a single int written first.
        out.writeInt(20151104);
        ServerUtils.writeObjectCheckNull(out, m_startTime);
        out.writeBoolean(m_disabled);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // version, not evaluated
        in.readInt();
        // The order is version, start time, disabled flag. Subclasses append their own fields
        // after these by calling super first.
        m_startTime = (ZonedDateTime)ServerUtils.readObjectCheckNull(in);
        m_disabled = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + m_startTime.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (m_disabled ? 1231 : 1237);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so a subclass never equals a plain JobSchedule with the same
        // start and flag.
        if (getClass() != obj.getClass()) {
            return false;
        }
        JobSchedule other = (JobSchedule)obj;
        if (Objects.equals(m_startTime, other.m_startTime) && (m_disabled == other.m_disabled)) {
            return true;
        } else {
            return false;
        }

    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        Optional<ZonedDateTime> next = getNext();
        if (next.isPresent()) {
            return new StringBuilder("execution at ").append(next.get()).toString();
        }
        return new StringBuilder("no more executions (was at ").append(getStart()).append(")").toString();
    }
}

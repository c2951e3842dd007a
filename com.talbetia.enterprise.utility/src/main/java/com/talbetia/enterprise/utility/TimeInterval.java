package com.talbetia.enterprise.utility;

import java.io.Serializable;
import java.time.LocalTime;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An interval of time within a day, from a start to an end time (both inclusive), ordered by start.
 */
public final class TimeInterval implements Serializable, Comparable<TimeInterval> {

    private static final long serialVersionUID = 1L;

    private final LocalTime m_start;

    private final LocalTime m_end;

    /**
     * @param start the start of the interval
     * @param end the end of the interval
     */
    @JsonCreator
    public TimeInterval(@JsonProperty("start") final LocalTime start, @JsonProperty("end") final LocalTime end) {
        m_start = start;
        m_end = end;
    }

    /**
     * @return the start of the interval
     */
    @JsonProperty("start")
    public LocalTime getStart() {
        return m_start;
    }

    /**
     * @return the end of the interval
     */
    @JsonProperty("end")
    public LocalTime getEnd() {
        return m_end;
    }

    /** Orders by start, then by end. {@inheritDoc} */
    @Override
    public int compareTo(final TimeInterval other) {
        final int c = m_start.compareTo(other.m_start);
        return c != 0 ? c : m_end.compareTo(other.m_end);
    }
}

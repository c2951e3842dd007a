/*
 * Holds the calendar restrictions of a schedule: days of the month, days of the week, months and
 * time intervals. JobSchedule keeps one as its optional filter. The JSON creator stores the four
 * collections exactly as received. equals and hashCode cover all four, and toString writes them as
 * comma-joined lists.
 */
package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.TimeInterval;

import java.time.DayOfWeek;
import java.time.Month;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * DTO class for scheduled job schedule filters.
 *
 */
public class ScheduleFilter {

    private Set<DayOfWeek> m_daysOfWeek;

    private Set<Month> m_months;

    /**
     * Plain integers, with no range check applied in this class.
     */
    private Set<Integer> m_days;

    private List<TimeInterval> m_times;

    @JsonCreator
    public ScheduleFilter(@JsonProperty("times") final List<TimeInterval> times,
        @JsonProperty("daysOfWeek") final Set<DayOfWeek> daysOfWeek,
        @JsonProperty("months") final Set<Month> months, @JsonProperty("days") final Set<Integer> days) {
        // Stored without null checks or copies, so any field may be null and later changes made by
        // the caller show through.
        m_daysOfWeek = daysOfWeek;
        m_months = months;
        m_days = days;
        m_times = times;
    }

    public Set<DayOfWeek> getDaysOfWeek() {
        return m_daysOfWeek;
    }

    public Set<Month> getMonths() {
        return m_months;
    }

    public Set<Integer> getDays() {
        return m_days;
    }

    public List<TimeInterval> getTimes() {
        return m_times;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_days, m_daysOfWeek, m_months, m_times);
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduleFilter other = (ScheduleFilter)obj;
        // With Objects.equals, two null fields count as equal. The sets compare without regard to
        // order, while the times list compares element by element in order.
        if (Objects.equals(m_days, other.m_days) && Objects.equals(m_daysOfWeek, other.m_daysOfWeek)
            && Objects.equals(m_months, other.m_months) && Objects.equals(m_times, other.m_times)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        // days, daysOfWeek and months are printed as empty when they are null or empty.
        buf.append("days: ").append(joinValues(m_days));

        // Through joinValues, a null or empty set prints only its label, keeping the three labels
        // in a fixed order.
        buf.append(", days of week: ")
            .append(joinValues(m_daysOfWeek));

        buf.append(", months: ").append(joinValues(m_months));

        // Unlike the three labels above, the times segment is dropped entirely when null or empty.
        // For example, days holding 1 and 15 with everything else null prints "days: 1,15, days of
        // week: , months: ".
        if (!CollectionUtils.isEmpty(m_times)) {
            buf.append(", included time intervals: ")
                .append(m_times.stream().map(Object::toString).collect(Collectors.joining(",")));
        }

        return buf.toString();
    }

    /**
     * A null collection and an empty one both give an empty string. Elements appear in the
     * collection's iteration order.
     */
    private static String joinValues(final @Nullable Collection<?> values) {
        if (values == null) {
            return "";
        }
        return values.stream().map(Object::toString).collect(Collectors.joining(","));
    }

}

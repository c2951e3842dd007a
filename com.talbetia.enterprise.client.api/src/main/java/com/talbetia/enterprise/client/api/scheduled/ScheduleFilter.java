package com.talbetia.enterprise.client.api.scheduled;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.TimeInterval;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Class that allows to further filter schedules. The filter is based on time intervals, days of week, days of month
 * and months.
 *
 */
public final class ScheduleFilter implements Externalizable {

    private static final long serialVersionUID = 8315186850961685267L;

    private SortedSet<DayOfWeek> m_daysOfWeek;

    private SortedSet<Month> m_months;

    /**
     * These are day-of-month values. 32 stands for the last day of any month and is tested
     * separately in include, so it never clashes with a real day.
     */
    private SortedSet<Integer> m_days;

    /**
     * Kept sorted and merged by combineOverLappingTimes. equals compares this list in order, so
     * the merge makes equal schedules compare equal.
     */
    private List<TimeInterval> m_times;

    /**
     * Special value to handle the last day of month.
     */
    public static final Integer LAST_DAY_OF_MONTH = 32;

    /**
     * All days of week.
     */
    public static final SortedSet<DayOfWeek> ALL_DAYS_OF_WEEK = Collections.unmodifiableSortedSet(
        new TreeSet<>(Arrays.asList(DayOfWeek.values())));

    /**All days 1 to 31.
     */
    public static final SortedSet<Integer> ALL_DAYS_OF_MONTH =
        Collections.unmodifiableSortedSet(IntStream.range(1, 32).boxed().collect(Collectors.toCollection(() -> new TreeSet<>())));
    
    /**
     * All day long.
     */
    public static final List<TimeInterval> WHOLE_DAY =
        Collections.unmodifiableList(Arrays.asList(new TimeInterval(LocalTime.of(0, 0, 0), LocalTime.of(23, 59, 59))));

    /**
     * All months.
     */
    public static final SortedSet<Month> ALL_MONTHS = Collections
        .unmodifiableSortedSet(new TreeSet<>(Arrays.asList(Month.values())));

    /**
     * Built through the private constructor, so it holds its own copies. Filters with the same
     * content are equal to it, and writeExternal relies on that.
     */
    private static final ScheduleFilter INCLUDE_ALL = new ScheduleFilter(ScheduleFilter.WHOLE_DAY,
        ScheduleFilter.ALL_DAYS_OF_WEEK, ScheduleFilter.ALL_DAYS_OF_MONTH, ScheduleFilter.ALL_MONTHS);

    /**
     * @return A singleton that includes all schedules.
     */
    public static ScheduleFilter includeAll() {
        return INCLUDE_ALL;
    }

    /**
     * Creates a schedule filter that only allows to run on certain days of month
     * @param daysOfWeek set of days of week. Values are from 1 to 7.
     * @param days the days. Values are from 1 to 32 to allow to run on the last of day month
     * @param months the months on which to run. Values are from 1 to 12 @deprecated time filter not supported
     *
     * @return The new {@link ScheduleFilter}
     */
    @Deprecated
    public static ScheduleFilter of(final Collection<DayOfWeek> daysOfWeek, final Collection<Integer> days,
        final Collection<Month> months) {
        // A null time list means the whole day.
        return of(null, daysOfWeek, days, months);
    }

    /**
     * Creates a schedule filter that only allows to run on certain days of month
     *
     * @param times The time intervals on which this schedule will run. Not that a minimum granularity of 60 seconds is
     *            assumed.
     * @param daysOfWeek set of days of week. Values are from 1 to 7.
     * @param days the days. Values are from 1 to 32 to allow to run on the last of day month
     * @param months the months on which to run. Values are from 1 to 12
     *
     * @return The new {@link ScheduleFilter}
     */
    public static ScheduleFilter of(final List<TimeInterval> times, final Collection<DayOfWeek> daysOfWeek,
        final Collection<Integer> days, final Collection<Month> months) {
        // Null collections fail here with NullPointerException before the constructor checks run.
        // ALL_DAYS_OF_MONTH holds only 1 to 31, so a day set that also contains 32 never becomes
        // INCLUDE_ALL.
        if (daysOfWeek.equals(ALL_DAYS_OF_WEEK) && days.equals(ALL_DAYS_OF_MONTH) && months.equals(ALL_MONTHS)
            && (WHOLE_DAY.equals(times) || times == null)) {
            return INCLUDE_ALL;
        }
        return new ScheduleFilter(WHOLE_DAY.equals(times) ? WHOLE_DAY : times,
            daysOfWeek.equals(ALL_DAYS_OF_WEEK) ? ALL_DAYS_OF_WEEK : daysOfWeek,
            days.equals(ALL_DAYS_OF_MONTH) ? ALL_DAYS_OF_MONTH : days,
            months.equals(ALL_MONTHS) ? ALL_MONTHS : months);
    }

    /**
     * Default constructor for de-serialization.
     */
    public ScheduleFilter() {

    }

    @JsonCreator
    private ScheduleFilter(@JsonProperty("times") final List<TimeInterval> times,
        @JsonProperty("daysOfWeek") final Collection<DayOfWeek> daysOfWeek,
        @JsonProperty("days") final Collection<Integer> days, @JsonProperty("months") final Collection<Month> months) {
        if (daysOfWeek == null) {
            throw new IllegalArgumentException("Days of week must not be null");
        }
        if (days == null) {
            throw new IllegalArgumentException("Days must not be null");
        }
        if (months == null) {
            throw new IllegalArgumentException("Months must not be null");
        }
        if (months.isEmpty()) {
            throw new IllegalArgumentException("At least one month must be provided");
        }
        if (daysOfWeek.isEmpty()) {
            throw new IllegalArgumentException("At least one day of week must be provided");
        }
        if (days.isEmpty()) {
            throw new IllegalArgumentException("At least one days must be provided");
        }

        // Only one day has to be in range. Other values such as 0 are kept but never match a date.
        if (!days.stream().filter(day -> day >= 1 && day <= 32).findAny().isPresent()) {
            throw new IllegalArgumentException("At least one valid day between 1 and 32 must be provided");
        }
        if (times != null) {
            // An empty list is rejected because combineOverLappingTimes reads the first element. A
            // list of two or more intervals is sorted in place, so it must be mutable.
            if (times.size() == 0) {
                throw new IllegalArgumentException("At least one valid time interval must be provided");
            }

            combineOverLappingTimes(times);
        } else {
            m_times = new ArrayList<>(WHOLE_DAY);
        }

        // These are copied into TreeSets, so later changes to the caller's collections have no
        // effect and the getters return sorted order.
        m_daysOfWeek = new TreeSet<>(daysOfWeek);
        m_days = new TreeSet<>(days);
        m_months = new TreeSet<>(months);
    }

    /**
     * @param date the date to check
     * @return {@code true} if the date should be included in the schedule, {@code false} otherwise.
     */
    public boolean include(final ZonedDateTime date) {
        // Needed for February, whose last day is the 29th in a leap year and the 28th otherwise.
        boolean isLapYear = date.getChronology().isLeapYear(date.getYear());

        boolean isLastDayOfMonth = date.getDayOfMonth() == date.getMonth().length(isLapYear);

        // Seconds are dropped, so a date matches by its minute.
        final LocalTime time = LocalTime.of(date.getHour(), date.getMinute(), 0);

        boolean include = false;
        for (TimeInterval timeInterval : m_times) {
            final LocalTime startTime = LocalTime.of(timeInterval.getStart().getHour(), timeInterval.getStart()
                .getMinute());

            // The end is widened to the end of its minute. So 08:00–08:30 still includes 08:30:45,
            // and WHOLE_DAY covers everything up to midnight.
            final LocalTime endtime = LocalTime.of(timeInterval.getEnd().getHour(), timeInterval.getEnd().getMinute(),
                59, 999999999);

            if (time.compareTo(startTime) >= 0 && time.compareTo(endtime) <= 0) {
                include = true;
                break;
            }
        }

        // A 31 in the day set never matches a 30-day month; only 32 reaches the last day.
        if (m_months.contains(date.getMonth()) // the month must be included (or all)
            && m_daysOfWeek.contains(date.getDayOfWeek()) //the day of the week as well
            && (m_days.contains(date.getDayOfMonth()) //and the day (or the last day of month)
                || (isLastDayOfMonth && m_days.contains(LAST_DAY_OF_MONTH)))
            && (include)) {
            return true;
        }

        return false;
    }

    @JsonProperty("daysOfWeek")
    public List<DayOfWeek> getDaysOfWeek() {
        // The getters return copies, so changing them does not alter the filter.
        return new ArrayList<>(m_daysOfWeek);
    }

    @JsonProperty("days")
    public List<Integer> getDaysOfMonth() {
        return new ArrayList<>(m_days);
    }

    @JsonProperty("months")
    public List<Month> getMonths() {
        return new ArrayList<>(m_months);
    }

    @JsonProperty("times")
    public List<TimeInterval> getTimes() {
        return new ArrayList<>(m_times);
    }

    @JsonIgnore
    public Set<DayOfWeek> getDaysOfWeekAsSet() {
        return new TreeSet<DayOfWeek>(m_daysOfWeek);
    }

    @JsonIgnore
    public Set<Integer> getDaysOfMonthAsSet() {
        return new TreeSet<Integer>(m_days);
    }

    @JsonIgnore
    public Set<Month> getMonthsAsSet() {
        return new TreeSet<Month>(m_months);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // A filter equal to INCLUDE_ALL is written as a single true flag. Any other filter writes
        // false, then counts and values in the order readExternal reads them.
        if (!this.equals(INCLUDE_ALL)) {
            out.writeBoolean(false);
            out.writeInt(m_daysOfWeek.size());
            for (DayOfWeek dow : m_daysOfWeek) {
                out.writeInt(dow.getValue());
            }

            out.writeInt(m_days.size());
            for (int d : m_days) {
                out.writeInt(d);
            }

            out.writeInt(m_months.size());
            for (Month m : m_months) {
                out.writeInt(m.getValue());
            }

            out.writeInt(m_times.size());
            for (TimeInterval time : m_times) {
                // Each interval is written as its start and end LocalTime.
                out.writeObject(time.getStart());
                out.writeObject(time.getEnd());
            }
        } else {
            out.writeBoolean(true);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        final boolean includeAll = in.readBoolean();

        if (!includeAll) {
            int count = in.readInt();

            m_daysOfWeek = new TreeSet<>();
            for (int i = 0; i < count; i++) {
                // DayOfWeek.of and Month.of throw DateTimeException for values outside 1–7 and
                // 1–12.
                m_daysOfWeek.add(DayOfWeek.of(in.readInt()));
            }

            count = in.readInt();
            m_days = new TreeSet<>();
            for (int i = 0; i < count; i++) {
                m_days.add(in.readInt());
            }

            count = in.readInt();
            m_months = new TreeSet<>();
            for (int i = 0; i < count; i++) {
                m_months.add(Month.of(in.readInt()));
            }

            final ArrayList<TimeInterval> times = new ArrayList<>();
            try {
                // A stream that ends right after the months has no interval section, and it is
                // read as the whole day.
                count = in.readInt();
            } catch (final EOFException e) {
                times.addAll(WHOLE_DAY);
                count = 0;
            }
            for (int i = 0; i < count; i++) {
                times.add(new TimeInterval((LocalTime)in.readObject(), (LocalTime)in.readObject()));
            }
            // Merged the same way as in the constructor, so it equals a filter built directly from
            // the same intervals.
            combineOverLappingTimes(times);
        } else {
            // The shared unmodifiable constants are used, so this instance equals INCLUDE_ALL.
            m_daysOfWeek = ALL_DAYS_OF_WEEK;
            m_days = ALL_DAYS_OF_MONTH;
            m_months = ALL_MONTHS;
            m_times = WHOLE_DAY;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + m_days.hashCode();
        result = prime * result + m_daysOfWeek.hashCode();
        result = prime * result + m_months.hashCode();
        result = prime * result + m_times.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ScheduleFilter other = (ScheduleFilter)obj;
        if (m_days.equals(other.m_days) && m_daysOfWeek.equals(other.m_daysOfWeek)
            && m_months.equals(other.m_months) && m_times.equals(other.m_times)) {
            return true;
        }
        return false;
    }

    /**
     * Sorts the given list in place by the intervals' natural order and stores a new merged list
     * in m_times. The list must not be empty.
     */
    private void combineOverLappingTimes(final List<TimeInterval> times) {
        if (times.size() > 1) {
            Collections.sort(times);
        }

        m_times = new ArrayList<>();
        TimeInterval prevTime = times.get(0);
        m_times.add(prevTime);
        for (int i = 1; i < times.size(); i++) {
            // A gap of more than 60 seconds keeps two intervals apart. A gap of up to one minute,
            // or an overlap (negative gap), merges them. Example: 08:00–09:00 and 09:01–10:00 are
            // 60 s apart and become 08:00–10:00, while a start of 09:02 begins a new interval.
            final TimeInterval time = times.get(i);

            // if no overlap add new entry
            if  (ChronoUnit.SECONDS.between(prevTime.getEnd(), time.getStart()) > 60) {
                m_times.add(time);

                // if the new entry ends later, extend the last entry up to its end
            } else if (prevTime.getEnd().compareTo(time.getEnd()) < 0) {
                // Replaces the last stored interval, keeping its start and taking the later end.
                final int idx = m_times.size() - 1;
                final TimeInterval tmp = m_times.remove(idx);
                m_times.add(idx, new TimeInterval(tmp.getStart(), time.getEnd()));
            }
            prevTime = m_times.get(m_times.size() - 1);
        }

    }
}

/*
 * Tests that RepeatByMinuteJobSchedule places runs on a grid of whole-minute steps counted from
 * the start time, and that it honours end times and filters. The class supplies the schedule
 * through createSchedule, so every shared test in RepeatingJobScheduleTest also runs against this
 * type. Each test builds a schedule anchored at the current clock, calls getNext, and checks the
 * Optional it returns. The filter tests also check that the second-of-minute of the result equals
 * the start's, which confirms that filtering moves along the minute grid and never re-anchors to a
 * new time.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_DAYS_OF_MONTH;
import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_DAYS_OF_WEEK;
import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_MONTHS;
import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.LAST_DAY_OF_MONTH;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZonedDateTime;
import java.util.Collections;

import org.junit.Test;

/**
 * {@link RepeatByMinuteJobSchedule}-specific tests.
 *
 */
public class RepeatByMinuteJobScheduleTest extends RepeatingJobScheduleTest {

    @Override
    @Test
    public void testNext() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        RepeatByMinuteJobSchedule s = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        // With the start at the current time and a step of 1, the first slot after now is start
        // plus one minute; the start itself already lies in the past.
        assertThat("Unexpected next execution", s.getNext().get(), is(start.plusMinutes(1)));

        start = ZonedDateTime.now().minusMinutes(1);
        s = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false, 5);
        // With the start one minute back and a step of 5, start plus 5 minutes is still ahead, so
        // that slot is returned.
        assertThat("Unexpected next execution", s.getNext().get(), is(start.plusMinutes(5)));

        start = ZonedDateTime.now().minusHours(2);
        s = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false, 5);
        // 120 minutes have passed and 120 is a multiple of 5, so the grid slot just past now is
        // start plus 125 minutes, written as 2 hours plus 5 minutes.
        assertThat("Unexpected next execution", s.getNext().get(), is(start.plusHours(2).plusMinutes(5)));

        start = ZonedDateTime.now().minusSeconds(37);
        s = new RepeatByMinuteJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        // The start lies 37 seconds in the past, so the next slot is about 23 seconds ahead; the
        // result keeps the start's seconds and is not rounded to the current time.
        assertThat("Unexpected next execution", s.getNext().get(),
            is(start.plusMinutes(1)));

        start = ZonedDateTime.now().minusMinutes(2);
        // The end is taken at the current time, so any slot after the moment getNext runs (start
        // plus 3 minutes or later) is past the end, and no execution remains.
        s = new RepeatByMinuteJobSchedule(start, ZonedDateTime.now(), ScheduleFilter.includeAll(), false, 1);
        assertThat("Unexpected next execution", s.getNext().isPresent(), is(false));
    }

    @Override
    protected RepeatingJobSchedule createSchedule(final ZonedDateTime start, final ZonedDateTime end,
        final ScheduleFilter filter, boolean skipIfPreviousStillRuning, int delay) {
        // Factory that the inherited tests use, so the common checks build this concrete type.
        return new RepeatByMinuteJobSchedule(start, end, filter, skipIfPreviousStillRuning, delay);
    }

    @Override
    @Test
    public void testNextWithDayOfWeekFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        // The filter admits only the weekday two days from now, so the schedule must skip about
        // two days of minute slots.
        DayOfWeek twoDaysAhead = start.plusDays(2).getDayOfWeek();
        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(twoDaysAhead), ALL_DAYS_OF_MONTH, ALL_MONTHS);
        RepeatByMinuteJobSchedule s = new RepeatByMinuteJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = s.getNext().get();
        assertThat("Unexpected day for next execution", next.getDayOfWeek(), is(twoDaysAhead));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

    @Override
    public void testNextWithDayOfMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        // Only the day-of-month two days ahead is allowed; near a month's end this may be a small
        // number such as 1 or 2.
        Integer twoDaysAhead = start.plusDays(2).getDayOfMonth();
        ScheduleFilter filter =
            ScheduleFilter.of(ALL_DAYS_OF_WEEK, Collections.singleton(twoDaysAhead), ALL_MONTHS);
        RepeatByMinuteJobSchedule s = new RepeatByMinuteJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = s.getNext().get();
        assertThat("Unexpected day for next execution", next.getDayOfMonth(), is(twoDaysAhead));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));

        // LAST_DAY_OF_MONTH limited to March must resolve to March 31, whatever the current month.
        filter = ScheduleFilter.of(ALL_DAYS_OF_WEEK, Collections.singleton(LAST_DAY_OF_MONTH),
            Collections.singleton(Month.MARCH));
        s = new RepeatByMinuteJobSchedule(start, null, filter, false, 1);
        next = s.getNext().get();
        assertThat("Unexpected day for next execution", s.getNext().get().getDayOfMonth(), is(31));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

    @Override
    public void testNextWithMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        // Only the month two months ahead is allowed, so the search must cross at least one month
        // boundary.
        Month twoMonthsAhead = start.plusMonths(2).getMonth();
        ScheduleFilter filter =
            ScheduleFilter.of(ALL_DAYS_OF_WEEK, ALL_DAYS_OF_MONTH, Collections.singleton(twoMonthsAhead));
        RepeatByMinuteJobSchedule s = new RepeatByMinuteJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = s.getNext().get();
        assertThat("Unexpected month for next execution", next.getMonth(), is(twoMonthsAhead));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

    @Override
    public void testNextWithComplexFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        Month month = Month.APRIL;
        DayOfWeek dayOfWeek = DayOfWeek.WEDNESDAY;
        Integer dayOfMonth = 7;
        // All three sets apply at the same time: the result must be an April 7 that falls on a
        // Wednesday, and that can be years away.
        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(dayOfWeek), Collections.singleton(dayOfMonth),
                Collections.singleton(month));
        RepeatByMinuteJobSchedule s = new RepeatByMinuteJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = s.getNext().get();
        assertThat("Unexpected day of week for next execution", next.getDayOfWeek(), is(dayOfWeek));
        assertThat("Unexpected day of month for next execution", next.getDayOfMonth(), is(dayOfMonth));
        assertThat("Unexpected month for next execution", next.getMonth(), is(month));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

}

/*
 * Checks that RepeatByHourJobSchedule.getNext steps from the start in whole hours and returns the
 * first occurrence not yet passed, or an empty Optional once that occurrence would fall after the
 * end. The filter tests check that when days are rejected, the result lands on an accepted day
 * with the same minute and second as the start. That shows hourly steps keep the start's offset
 * within the hour. Every start is built from ZonedDateTime.now(), so each expected value is
 * derived from that same start, and createSchedule supplies hour-based schedules to
 * RepeatingJobScheduleTest.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import java.time.DayOfWeek;
import java.time.Month;
import java.time.ZonedDateTime;
import java.util.Collections;

import org.junit.Test;

/**
 * Unit tests for {@link RepeatByHourJobSchedule RepeatByHourJobSchedules}.
 *
 * @noreference This test is not intended to be referenced by clients.
 */
@SuppressWarnings("javadoc")
public class RepeatByHourJobScheduleTest extends RepeatingJobScheduleTest {

    @Override
    @Test
    public void testNext() throws Exception {
        //infinitely repeating
        ZonedDateTime start = ZonedDateTime.now();
        RepeatByHourJobSchedule schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1L);
        // With no end and a one-hour delay, the first step, start plus one hour, is future and
        // expected.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusHours(1)));

        start = ZonedDateTime.now().minusHours(1).minusMinutes(6);
        schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false, 3L);
        // Start is 1 hour 6 minutes ago, so the first three-hour step is about 1 hour 54 minutes
        // ahead and is returned.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusHours(3)));

        // repeating in the past, five hours delay
        start = ZonedDateTime.now().minusHours(10);
        schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false, 5);
        // Worked case: start is 10 hours ago with a 5-hour delay; the steps at plus 5 and plus 10
        // hours have passed when getNext runs, so the next one is start plus 15 hours.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusHours(15)));

        start = ZonedDateTime.now().minusMinutes(17);
        schedule = new RepeatByHourJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1L);
        // Start plus one hour is 43 minutes ahead, so a start less than one delay in the past
        // still yields the first step.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusHours(1)));

        //no more
        start = ZonedDateTime.now().minusHours(2);
        schedule = new RepeatByHourJobSchedule(start, ZonedDateTime.now(), ScheduleFilter.includeAll(), false, 1L);
        // Start plus one and plus two hours have passed by the time getNext runs, and start plus
        // three hours is after the end, so nothing is present.
        assertThat("Unexpected next execution", schedule.getNext().isPresent(), is(false));
    }

    @Override
    protected RepeatingJobSchedule createSchedule(final ZonedDateTime start, final ZonedDateTime end,
        final ScheduleFilter filter, final boolean skipIfPreviousStillRuning, final int delay) {
        // The int delay widens to the hour count taken by the constructor, as the long literals
        // elsewhere show.
        return new RepeatByHourJobSchedule(start, end, filter, skipIfPreviousStillRuning, delay);
    }

    @Override
    @Test
    public void testNextWithDayOfWeekFilter() throws Exception {
        // adding dayOfWeek filter
        ZonedDateTime start = ZonedDateTime.now();
        // Only that weekday passes the filter, so every hourly step before it is rejected.
        DayOfWeek twoDaysAhead = start.plusDays(2).getDayOfWeek();

        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(twoDaysAhead), ScheduleFilter.ALL_DAYS_OF_MONTH,ScheduleFilter.ALL_MONTHS);
        RepeatByHourJobSchedule schedule = new RepeatByHourJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = schedule.getNext().get();
        assertThat("Unexpected day for next execution", next.getDayOfWeek(), is(twoDaysAhead));
        // Matching minute and second show the schedule advances by whole hours from the start, not
        // by jumping to midnight.
        assertThat("Unexpected minutes for next execution", next.getMinute(), is(start.getMinute()));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

    @Override
    public void testNextWithDayOfMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        // The day-of-month number two days ahead may fall in the next month near a month's end.
        Integer twoDaysAhead = start.plusDays(2).getDayOfMonth();

        ScheduleFilter filter =
            ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, Collections.singleton(twoDaysAhead),ScheduleFilter.ALL_MONTHS);
        RepeatByHourJobSchedule schedule = new RepeatByHourJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = schedule.getNext().get();
        assertThat("Unexpected day for next execution", next.getDayOfMonth(), is(twoDaysAhead));
        assertThat("Unexpected minutes for next execution", next.getMinute(), is(start.getMinute()));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));

        //Last day of march
        filter = ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, Collections.singleton(ScheduleFilter.LAST_DAY_OF_MONTH),
            Collections.singleton(Month.MARCH));
        schedule = new RepeatByHourJobSchedule(start, null, filter, false, 1L);
        next = schedule.getNext().get();
        // LAST_DAY_OF_MONTH with only March must resolve to the 31st even when stepping hour by
        // hour.
        assertThat("Unexpected day for next execution", schedule.getNext().get().getDayOfMonth(), is(31));
        assertThat("Unexpected minutes for next execution", next.getMinute(), is(start.getMinute()));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }

    @Override
    public void testNextWithMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        Month twoMonthsAhead = start.plusMonths(2).getMonth();

        ScheduleFilter filter =
            ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, ScheduleFilter.ALL_DAYS_OF_MONTH, Collections.singleton(twoMonthsAhead));
        RepeatByHourJobSchedule schedule = new RepeatByHourJobSchedule(start, null, filter, false, 1L);
        ZonedDateTime next = schedule.getNext().get();
        // Only the month is asserted, because the accepted day and hour within it depend on
        // today's date.
        assertThat("Unexpected month for next execution", next.getMonth(), is(twoMonthsAhead));
        assertThat("Unexpected minutes for next execution", next.getMinute(), is(start.getMinute()));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }
    @Override
    public void testNextWithComplexFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        Month month = Month.APRIL;
        DayOfWeek dayOfWeek = DayOfWeek.WEDNESDAY;
        Integer dayOfMonth = 7;

        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(dayOfWeek), Collections.singleton(dayOfMonth), Collections.singleton(month));
        RepeatByHourJobSchedule schedule = new RepeatByHourJobSchedule(start, null, filter, false, 1L);
        // The search must reach a year in which April 7 is a Wednesday, while keeping the start's
        // minute and second through every hourly step.
        ZonedDateTime next = schedule.getNext().get();
        assertThat("Unexpected day of week for next execution", next.getDayOfWeek(), is(dayOfWeek));
        assertThat("Unexpected day of month for next execution", next.getDayOfMonth(), is(dayOfMonth));
        assertThat("Unexpected month for next execution", next.getMonth(), is(month));
        assertThat("Unexpected minutes for next execution", next.getMinute(), is(start.getMinute()));
        assertThat("Unexpected seconds for next execution", next.getSecond(), is(start.getSecond()));
    }
}

/*
 * Checks that RepeatByDayJobSchedule.getNext returns the first occurrence not yet passed, found by
 * stepping whole days from the start, or an empty Optional once that occurrence would lie after
 * the end. It also checks that only dates accepted by the ScheduleFilter are returned. Every start
 * is built from ZonedDateTime.now(), so each expected value is derived from that same start rather
 * than from a fixed instant. createSchedule is overridden so that code in RepeatingJobScheduleTest
 * builds day-based schedules from the same five arguments.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;

import org.junit.Test;

/**
 * Unit tests for {@link RepeatByDayJobSchedule RepeatByDayJobSchedules}.
 *
 * @noreference This test is not intended to be referenced by clients.
 */
@SuppressWarnings("javadoc")
public class RepeatByDayJobScheduleTest extends RepeatingJobScheduleTest {

    /**
     * {@inheritDoc}
     */
    @Override
    @Test
    public void testNext() throws Exception {
        //infinitely repeating
        ZonedDateTime start = ZonedDateTime.now();
        // A null end makes the schedule repeat without limit; with a one-day delay the first step,
        // start plus one day, is already in the future and so is the expected result.
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusDays(1)));

        start = ZonedDateTime.now().minusDays(1).minusHours(2).plusMinutes(17);
        schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false, 3);
        // Worked case: start is now minus 1 day 2 hours plus 17 minutes, so with a three-day delay
        // the first step lands about 2 days 22 hours ahead; being future, it is returned instead
        // of a later step.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusDays(3)));

        // started a few hours ago, one day delay
        start = ZonedDateTime.now().minusHours(3);
        schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        // Start plus one day is still 21 hours ahead, so being only hours past the start does not
        // cause an extra step to be skipped.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusDays(1)));
        //no more
        start = ZonedDateTime.now().minusDays(2);
        schedule = new RepeatByDayJobSchedule(start, ZonedDateTime.now(), ScheduleFilter.includeAll(), false, 1);
        // Start plus one day and start plus two days have both passed by the time getNext runs,
        // and start plus three days lies after the end, so no value is present.
        assertThat("Unexpected next execution", schedule.getNext().isPresent(), is(false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Test
    public void testNextWithDayOfWeekFilter() throws Exception {
        // adding dayOfWeek filter
        ZonedDateTime start = ZonedDateTime.now();
        // The weekday two days ahead is used so that the first daily step, start plus one day, is
        // rejected by the filter and the second is accepted.
        DayOfWeek twoDaysAhead = start.plusDays(2).getDayOfWeek();

        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(twoDaysAhead), ScheduleFilter.ALL_DAYS_OF_MONTH,ScheduleFilter.ALL_MONTHS);
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, filter, false, 1);
        // Equality with start plus two days shows that a rejected day is skipped and the time of
        // day is kept.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusDays(2)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void testNextWithDayOfMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        // A day-of-month value is used here, so month rollover is handled: near a month's end the
        // value may be a small number in the next month.
        Integer twoDaysAhead = start.plusDays(2).getDayOfMonth();

        ScheduleFilter filter =
            ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, Collections.singleton(twoDaysAhead),ScheduleFilter.ALL_MONTHS);
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, filter, false, 1);
        // Same stepping as the weekday case: one day rejected, the second day accepted.
        assertThat("Unexpected next execution", schedule.getNext().get(), is(start.plusDays(2)));

        //Last day of march
        filter = ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, Collections.singleton(ScheduleFilter.LAST_DAY_OF_MONTH),
            Collections.singleton(Month.MARCH));
        // LAST_DAY_OF_MONTH combined with only March must resolve to the 31st, whichever year the
        // search reaches.
        schedule = new RepeatByDayJobSchedule(start, null, filter, false, 1);
        assertThat("Unexpected day for next execution", schedule.getNext().get().getDayOfMonth(), is(31));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void testNextWithMonthFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        Month twoMonthsAhead = start.plusMonths(2).getMonth();

        ScheduleFilter filter =
            ScheduleFilter.of(ScheduleFilter.ALL_DAYS_OF_WEEK, ScheduleFilter.ALL_DAYS_OF_MONTH, Collections.singleton(twoMonthsAhead));
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, filter, false, 1);
        // Only the month is asserted, because the first accepted day in that month depends on
        // today's date.
        assertThat("Unexpected month for next execution", schedule.getNext().get().getMonth(), is(twoMonthsAhead));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void testNextWithComplexFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        Month month = Month.APRIL;
        DayOfWeek dayOfWeek = DayOfWeek.WEDNESDAY;
        // Wednesday, April and day 7 coincide only in certain years, so getNext must search across
        // years until all three filter sets match.
        Integer dayOfMonth = 7;

        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(dayOfWeek), Collections.singleton(dayOfMonth), Collections.singleton(month));
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, filter, false, 1);
        ZonedDateTime next = schedule.getNext().get();
        assertThat("Unexpected day of week for next execution", next.getDayOfWeek(), is(dayOfWeek));
        assertThat("Unexpected day of month for next execution", next.getDayOfMonth(), is(dayOfMonth));
        assertThat("Unexpected month for next execution", next.getMonth(), is(month));
    }


    /**
     * Tests whether we get the correct next date when using daylight saving.
     */
    @Test
    public void testDaylightSaving() throws Exception {
        // A positive daylight-saving amount for the current instant means the zone is currently in
        // summer time, and the branch below picks a start in the opposite season.
        Duration daylightSaving = ZoneId.of("Europe/Zurich").getRules().getDaylightSavings(ZonedDateTime.now().toInstant());

        ZonedDateTime start;
        if (daylightSaving.getSeconds() > 0) {
            //We are currently in daylight saving time so test that we switch out of it correctly
            start = ZonedDateTime.parse("2014-12-31T10:00:00+01:00[Europe/Zurich]"); //start in Switzerland
        } else {
            //We are currently not in daylight saving time so test that we switch in it correctly
            start = ZonedDateTime.parse("2015-07-31T10:00:00+01:00[Europe/Zurich]"); //start in Switzerland
        }
        int startHour = start.getHour();
        RepeatByDayJobSchedule schedule = new RepeatByDayJobSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        // Passing requires the daily step to keep the local wall-clock hour across a
        // daylight-saving change, as ZonedDateTime.plusDays does, rather than adding a fixed
        // 24-hour duration.
        assertThat("Hour in day is different after daylight saving", schedule.getNext().get().getHour(), is(startHour));
    }

    @Override
    protected RepeatingJobSchedule createSchedule(final ZonedDateTime start, final ZonedDateTime end,
        final ScheduleFilter filter, final boolean skipIfPreviousStillRuning, final int delay) {
        // The int delay is passed as the number of days between runs.
        return new RepeatByDayJobSchedule(start, end, filter, skipIfPreviousStillRuning, delay);
    }
}

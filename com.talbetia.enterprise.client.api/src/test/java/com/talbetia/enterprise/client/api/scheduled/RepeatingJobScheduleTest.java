/*
 * Abstract JUnit suite shared by the repeating schedule types, where each concrete subclass
 * provides createSchedule with an integer step. The shared tests cover serialization round trips,
 * equals and hashCode, rejection of bad arguments, a start time in the future, and a filter that
 * excludes every day in range. The getNext behaviour depends on the step unit, so those tests are
 * declared abstract here and each subclass writes them.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_DAYS_OF_MONTH;
import static com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_MONTHS;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Month;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.junit.Test;

/**
 * Tests common to all {@link RepeatingJobSchedule}s. Those schedule-specific are in their respective test classes.
 *
 */
public abstract class RepeatingJobScheduleTest {

    /**
     * Factory that builds the schedule under test. The tests below require
     * IllegalArgumentException when delay is zero or negative, when start is null, or when filter
     * is null; a null end is accepted and means the schedule has no end.
     */
    protected abstract RepeatingJobSchedule createSchedule(final ZonedDateTime start, final ZonedDateTime end,
        final ScheduleFilter filter, boolean skipIfPrevoiousStillRuning, int delay);

    @Test
    public void testSerialization() throws Exception {
        // These four calls vary the end (none, or one day later), the skip flag, the step (1 or 4)
        // and the helper's boolean flag.
        JobScheduleTest.testSerialization(createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), false,
            1), false);
        JobScheduleTest.testSerialization(createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), false,
            1), true);
        JobScheduleTest.testSerialization(createSchedule(ZonedDateTime.now(), ZonedDateTime.now().plusDays(1),
            ScheduleFilter.includeAll(), false, 1), false);
        JobScheduleTest.testSerialization(createSchedule(ZonedDateTime.now(), ZonedDateTime.now().plusDays(1),
            ScheduleFilter.includeAll(), true, 4), true);
    }

    @Test
    public void testEquals() throws Exception {
        ScheduleFilter filter =
            ScheduleFilter.of(Collections.singleton(DayOfWeek.MONDAY), Arrays.asList(1, 2, 3, 29, 30, 31, 32),
                Arrays.asList(Month.JANUARY, Month.APRIL));

        // One shared instant keeps s1 and s2 equal on their start time; schedules built from
        // separate now() calls would differ.
        ZonedDateTime now = ZonedDateTime.now();

        RepeatingJobSchedule s1 = createSchedule(now, null, filter, false, 1);
        assertThat("Unexpected equals for the same schedule", s1, is(s1));

        RepeatingJobSchedule s2 = createSchedule(now, null, filter, false, 1);
        assertThat("Unexpected equals for equal schedule", s1, is(s2));
        assertThat("Unexpected hashcode for equal schedule", s1.hashCode(), is(s2.hashCode()));

        // s3 differs from s1 in its start, its filter and its skip flag, so both its equality and
        // its hash code must differ.
        RepeatingJobSchedule s3 = createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), true, 1);
        assertThat("Unexpected equals for non-equal schedule", s1, is(not(s3)));
        assertThat("Unexpected hashcode for non-equal schedule", s1.hashCode(), is(not(s3.hashCode())));

        RepeatingJobSchedule s31 = createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), true, 1);
        assertThat("Unexpected equals for the non-equal schedule", s1, is(not(s31)));
        assertThat("Unexpected hashcode for non-equal schedule", s1.hashCode(), is(not(s31.hashCode())));

        // The comparison runs in both directions to check that equals is symmetric across the two
        // schedule classes.
        RepeatByDurationJobSchedule s4 =
            new RepeatByDurationJobSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), true,
                Duration.ofDays(1));
        assertThat("Unexpected equals for the different schedule classes", s3, is(not(s4)));
        assertThat("Unexpected equals for the different schedule classes", s4, is(not(s3)));
    }

    /**
     * Each subclass implements these with expectations that depend on its own time unit.
     */
    @Test
    public abstract void testNext() throws Exception;

    @Test
    public abstract void testNextWithDayOfWeekFilter() throws Exception;

    @Test
    public abstract void testNextWithDayOfMonthFilter() throws Exception;

    @Test
    public abstract void testNextWithMonthFilter() throws Exception;

    @Test
    public abstract void testNextWithComplexFilter() throws Exception;

    /**
     * A step of zero would never move past the start, so the constructor must reject it.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testZeroDuration() {
        createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), false, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNegativeDuration() {
        createSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), false, -1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNullStart() {
        createSchedule(null, null, ScheduleFilter.includeAll(), false, 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNullFilter() {
        createSchedule(ZonedDateTime.now(), null, null, false, 1);
    }

    @Test
    public void testStartInFuture() throws Exception {
        ZonedDateTime start = ZonedDateTime.now().plusDays(10);
        RepeatingJobSchedule s = createSchedule(start, null, ScheduleFilter.includeAll(), false, 1);
        // When the start is still ahead, the first execution is the start itself, not the start
        // plus one step.
        assertThat("Unexpected next execution", s.getNext().get(), is(start));
    }

    @Test
    public void testNoExecutionDueToFilter() throws Exception {
        ZonedDateTime start = ZonedDateTime.now().plusDays(10);
        ZonedDateTime end = start.plusDays(1);

        // prepare filter such that it matches neither the start day nor the end day
        Set<DayOfWeek> daysOfWeek = new HashSet<>(Arrays.asList(DayOfWeek.values()));
        // Removing the start's weekday and the end's weekday leaves five allowed weekdays, but
        // none of them falls inside the one-day window.
        daysOfWeek.remove(start.getDayOfWeek());
        daysOfWeek.remove(end.getDayOfWeek());
        RepeatingJobSchedule s =
            createSchedule(start, end,
                ScheduleFilter.of(daysOfWeek, ALL_DAYS_OF_MONTH, ALL_MONTHS), false, 1);
        // The next run would be after the end, so the expected result is an empty Optional and not
        // some later date.
        assertThat("Unexpected next execution", s.getNext(), is(Optional.empty()));
    }

}

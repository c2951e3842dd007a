/*
 * JUnit tests for JobSchedule covering Java serialization round trips, equals and hashCode, and
 * the next execution time. The static helper writes a schedule to a byte array and reads it back.
 * Both serialization cases pass through it with opposite disabled flags, so the round trip is
 * checked for each flag value.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.ZonedDateTime;

import org.junit.Test;

/**
 * Tests {@link JobSchedule}.
 */
public class JobScheduleTest {

    /** Check the basic, simple serialization. */
    @Test
    public void testSerialization() throws Exception {
        // The same round trip runs once enabled and once disabled.
        testSerialization(new JobSchedule(ZonedDateTime.now()), false);
        testSerialization(new JobSchedule(ZonedDateTime.now()), true);
    }

    /** Throws an exception if there was any problem while serializing or deserializing.
     * @param expectedSchedule to test
     * @param disabled the disabled state to set before serializing
     */
    static final void testSerialization(final JobSchedule expectedSchedule, final boolean disabled) throws IOException, ClassNotFoundException {
        // The flag is set before writing, so the serialized bytes carry the chosen state.
        expectedSchedule.setDisabled(disabled);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Try-with-resources closes, and so flushes, the object stream before toByteArray reads
        // the buffer.
        try(ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(expectedSchedule);
        }
        byte[] contents = bos.toByteArray();

        JobSchedule actualSchedule;
        try(ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(contents))) {
            actualSchedule = (JobSchedule) ois.readObject();
        }
        // The check relies on JobSchedule.equals, so it covers whatever fields equals compares.
        assertThat("De-serialized schedule not equal", actualSchedule, is(expectedSchedule));
    }

    /**
     * Tests equals.
     */
    @Test
    public void testEquals() throws Exception {
        ZonedDateTime start = ZonedDateTime.now();
        JobSchedule s1 = new JobSchedule(start);
        assertThat("Unexpected equals for the same schedule", s1, is(s1));
        JobSchedule s2 = new JobSchedule(start);
        // Two schedules built from the same start are expected to be equal and hash alike.
        assertThat("Unexpected equals for equal schedule", s1, is(s2));
        assertThat("Unexpected hashcode for equal schedule", s1.hashCode(), is(s2.hashCode()));

        // The later now() plus one nanosecond is strictly after start, so s3 differs from s1.
        JobSchedule s3 = new JobSchedule(ZonedDateTime.now().plusNanos(1));
        assertThat("Unexpected equals for the non-equal schedule", s1, is(not(s3)));
        assertThat("Unexpected hashcode for non-equal schedule", s1.hashCode(), is(not(s3.hashCode())));

        RepeatByHourJobSchedule s4 = new RepeatByHourJobSchedule(ZonedDateTime.now(), null, ScheduleFilter.includeAll(), true, 1L);
        // Comparing in both directions checks that equals is symmetric across the subclass.
        assertThat("Unexpected equals for the different schedule classes", s3, is(not(s4)));
        assertThat("Unexpected equals for the different schedule classes", s4, is(not(s3)));
    }

    /** Tests the next execution times. */
    @Test
    public void testNext() throws Exception {
        // One minute ahead keeps the start in the future when getNext runs.
        ZonedDateTime next = ZonedDateTime.now().plusMinutes(1);
        JobSchedule schedule = new JobSchedule(next);
        assertThat("Unexpected next execution", schedule.getNext().get(), is(next));

        // A start 10000 ns in the past has already passed, so no next execution is expected.
        next = ZonedDateTime.now().minusNanos(10000);
        schedule = new JobSchedule(next);
        assertThat("Unexpected expired execution", schedule.getNext().isPresent(), is(false));
    }
}

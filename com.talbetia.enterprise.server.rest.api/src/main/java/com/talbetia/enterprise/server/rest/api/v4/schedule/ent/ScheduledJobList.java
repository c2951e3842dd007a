package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * List of scheduled jobs.
 */
public class ScheduledJobList extends MasonObject {
    private final List<ScheduledJobInfo> m_scheduledJobs;

    /**
     * Builds an immutable {@link ScheduledJobList}.
     *
     */
    public static class ScheduledJobListBuilder
            extends MasonObject.MasonObjectBuilder<ScheduledJobListBuilder, ScheduledJobList> {

        /**
         * The built list wraps this exact list, so reset must assign a new list rather than clear
         * this one.
         */
        List<ScheduledJobInfo> m_scheduledJobs = new ArrayList<>();

        /**
         * Package-private; outside code obtains a builder through ScheduledJobList.builder().
         */
        ScheduledJobListBuilder() {}

        /**
         * Adds a {@link ScheduledJobInfo} to the builder
         *
         * @param scheduledJob the scheduled job
         * @return itself
         */
        public ScheduledJobListBuilder addScheduledJob(final ScheduledJobInfo scheduledJob) {
            m_scheduledJobs.add(scheduledJob);
            return this;
        }

        /**
         * Adds a list of {@link ScheduledJobInfo} to the builder
         *
         * @param scheduledJobs the scheduled jobs
         * @return itself
         */
        public ScheduledJobListBuilder addScheduledJobs(final Collection<ScheduledJobInfo> scheduledJobs) {
            m_scheduledJobs.addAll(scheduledJobs);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // A new list, because the old one is now wrapped by the instance just built.
            m_scheduledJobs = new ArrayList<>();
        }

        @Override
        public ScheduledJobList build() {
            return new ScheduledJobList(this);
        }
    }

    /**
     * Constructs an immutable list of scheduled jobs from the {@link ScheduledJobListBuilder}.
     *
     * @param builder the builder
     */
    ScheduledJobList(final ScheduledJobListBuilder builder) {
        super(builder);
        // A read-only view, not a copy; it stays unchanged only because the reset below detaches
        // the builder from this list.
        m_scheduledJobs = Collections.unmodifiableList(builder.m_scheduledJobs);
        builder.reset();
    }

    /**
     * Constructor for deserialization.
     *
     * @param namespaces namespace registry
     * @param controls State machine controls.
     * @param scheduledJobs list containing different scheduled jobs.
     */
    @JsonCreator
    private ScheduledJobList(
        @JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("scheduledJobs") final List<ScheduledJobInfo> scheduledJobs) {

        super(namespaces, controls);

        // Wraps the deserialized list as is; a missing "scheduledJobs" property gives null and a
        // NullPointerException here.
        m_scheduledJobs = Collections.unmodifiableList(scheduledJobs);
    }

    /**
     * Returns the list of scheduled jobs.
     *
     * @return list of scheduled jobs
     */
    @JsonProperty("scheduledJobs")
    public List<ScheduledJobInfo> getScheduledJobs() {
        return m_scheduledJobs;
    }

    /**
     * @return Builder for {@link ScheduledJobList}.
     */
    public static ScheduledJobListBuilder builder() {
        return new ScheduledJobListBuilder();
    }
}

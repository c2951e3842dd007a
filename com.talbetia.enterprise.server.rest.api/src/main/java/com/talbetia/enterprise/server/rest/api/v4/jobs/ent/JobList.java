package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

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
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class JobList extends MasonObject {

    private final @NonNull List<@NonNull WorkflowJob> m_jobs;

    /**
     * Builder for the JobList representation.
     */
    public static class JobListBuilder extends MasonObjectBuilder<JobListBuilder, JobList> {

        List<WorkflowJob> m_jobs = new ArrayList<>();

        JobListBuilder() {
            // default package scope makes it available to the builder factory method in the jobs entity
        }

        /**
         * Adds a job to the list.
         *
         * @param job the job to add to the list
         * @return this builder
         */
        public JobListBuilder addJob(final WorkflowJob job) {
            m_jobs.add(job);
            return this;
        }

        /**
         * Adds multiple jobs to the list.
         *
         * @param jobs the jobs to add to the list
         * @return this builder
         */
        public JobListBuilder addJobs(final Collection<WorkflowJob> jobs) {
            m_jobs.addAll(jobs);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        protected void reset() {
            super.reset();
            // Replacing the list instead of clearing it matters: clear() would empty the list that
            // a previously built JobList still wraps.
            m_jobs = new ArrayList<>();
        }

        /** {@inheritDoc} */
        @Override
        public @NonNull JobList build() {
            return new JobList(this);
        }

    }

    JobList(final JobListBuilder builder) {
        super(builder);
        // The builder's list is wrapped, not copied. reset() must follow so that the builder gets
        // a fresh list, otherwise later addJob calls on the same builder would show up in this
        // already built JobList.
        m_jobs = Collections.unmodifiableList(builder.m_jobs);
        builder.reset();
    }

    @JsonCreator
    private JobList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("jobs") final List<@NonNull WorkflowJob> jobs) {
        super(namespaces, controls);
        // Jackson passes null when "jobs" is missing, and this fails with a NullPointerException
        // instead of yielding an empty list. The deserialized list is wrapped as is.
        m_jobs = Collections.unmodifiableList(Objects.requireNonNull(jobs));
    }

    @JsonProperty("jobs")
    public @NonNull List<WorkflowJob> getJobs() {
        return m_jobs;
    }

    public static JobListBuilder builder() {
        return new JobListBuilder();
    }

}

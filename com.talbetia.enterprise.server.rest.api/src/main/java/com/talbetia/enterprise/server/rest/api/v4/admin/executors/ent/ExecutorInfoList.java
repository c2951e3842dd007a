package com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent;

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

import org.eclipse.jdt.annotation.NonNull;

/**
 * List of {@link ExecutorInfo}.
 */
public final class ExecutorInfoList extends MasonObject {

    private final List<ExecutorInfo> m_executorInfos;

    @JsonCreator
    private ExecutorInfoList(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("executorInfos") final List<ExecutorInfo> executorInfos) {
        super(namespaces, controls);
        // unmodifiableList rejects null, so JSON without an executorInfos property fails here with
        // NullPointerException. The list Jackson supplies is wrapped, not copied.
        m_executorInfos = Collections.unmodifiableList(executorInfos);
    }

    private ExecutorInfoList(final ExecutorListBuilder builder) {
        super(builder);
        // Wraps the builder's list as a view. reset() below then gives the builder a new list, so
        // later additions cannot show up in this instance.
        m_executorInfos = Collections.unmodifiableList(builder.m_executorInfos);
        builder.reset();
    }

    /**
     * Returns a list of the individual executor representations.
     * @return the payload
     */
    @JsonProperty("executorInfos")
    public List<ExecutorInfo> getExecutorInfos() {
        return m_executorInfos;
    }

    /**
     * Returns a new builder to create a new instance.
     * @return the builder
     */
    public static ExecutorListBuilder builder() {
        return new ExecutorListBuilder();
    }

    /**
     * Builder to create a new ExecutorInfo list.
     */
    public static final class ExecutorListBuilder
        extends MasonObjectBuilder<ExecutorListBuilder, ExecutorInfoList> {

        List<ExecutorInfo> m_executorInfos = new ArrayList<>();

        private ExecutorListBuilder() {
        }

        /**
         * Adds another {@link ExecutorInfo} object at the end of the list.
         * @param executorInfo The {@link ExecutorInfo} to be added to the list.
         * @return The builder instance for chaining
         */
        public ExecutorListBuilder addExecutorInfo(final ExecutorInfo executorInfo) {
            m_executorInfos.add(executorInfo);
            return this;
        }

        /**
         * Replaces the list's contents with the given {@link ExecutorInfo} objects.
         * @param executorInfos The {@link ExecutorInfo} objects for the list.
         * @return The builder instance for chaining
         */
        public ExecutorListBuilder addExecutorInfos(final Collection<ExecutorInfo> executorInfos) {
            // Clearing first also drops entries added earlier through addExecutorInfo.
            m_executorInfos.clear();
            m_executorInfos.addAll(executorInfos);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // A new list rather than clear(): the instance just built still views the old one.
            m_executorInfos = new ArrayList<>();
        }


        @Override
        public @NonNull ExecutorInfoList build() {
            return new ExecutorInfoList(this);
        }
    }
}

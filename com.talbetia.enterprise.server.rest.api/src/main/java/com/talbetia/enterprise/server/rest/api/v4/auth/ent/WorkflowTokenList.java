/*
 * Wraps a read-only list of WorkflowToken objects as a Mason object. The list is either collected
 * in WorkflowTokenListBuilder or read by Jackson from a workflowTokens array. The getter writes
 * the list under the same property name the creator reads. Both constructors expose it only
 * through an unmodifiable view, so callers of getWorkflowTokenList cannot add or remove entries.
 */
package com.talbetia.enterprise.server.rest.api.v4.auth.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A list of {@link WorkflowToken workflow tokens}.
 *
 */
public final class WorkflowTokenList extends MasonObject {

    final List<WorkflowToken> m_workflowTokenList;


    public static final class WorkflowTokenListBuilder
            extends MasonObject.MasonObjectBuilder<WorkflowTokenListBuilder, WorkflowTokenList> {

        /**
         * Starts empty, so build() without any add call produces an empty list rather than null.
         */
        List<WorkflowToken> m_workflowTokenList = new ArrayList<>();

        private WorkflowTokenListBuilder() {
        }

        public WorkflowTokenListBuilder addWorkflowToken(final WorkflowToken workflowToken) {
            m_workflowTokenList.add(workflowToken);
            return this;
        }

        public WorkflowTokenListBuilder addWorkflowTokens(final List<WorkflowToken> workflowTokens) {
            // Appends in the given order after tokens added earlier; a null argument throws
            // NullPointerException from addAll.
            m_workflowTokenList.addAll(workflowTokens);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // Replaces the list instead of clearing it: the built object still wraps the old list,
            // and clearing it would empty that object's tokens too.
            m_workflowTokenList = new ArrayList<>();
        }

        @Override
        public @NonNull WorkflowTokenList build() {
            return new WorkflowTokenList(this);
        }

    }

    private WorkflowTokenList(final WorkflowTokenListBuilder builder) {
        super(builder);
        // Wraps the builder's own list without copying it; this only stays stable because reset()
        // below swaps in a fresh list before the builder can add more.
        m_workflowTokenList = Collections.unmodifiableList(builder.m_workflowTokenList);
        builder.reset();
    }

    /**
     * Create a new workflow token list instance during deserialization.
     *
     * @param namespaces the namespaces registered in the system
     * @param controls the controls
     * @param workflowTokens the list of workflow tokens that this instance represents
     */
    @JsonCreator
    protected WorkflowTokenList(@JacksonInject final NamespaceRegistry namespaces, @JsonProperty("@controls")
            final Map<String, Control> controls,
            @JsonProperty("workflowTokens")
            final List<WorkflowToken> workflowTokens) {
        super(namespaces, controls);
        // Wraps the deserialized list directly; a null list, such as when the property is absent,
        // makes Collections.unmodifiableList throw NullPointerException.
        m_workflowTokenList = Collections.unmodifiableList(workflowTokens);
    }

    /**
     * @return the workflow tokens
     */
    @JsonProperty(value = "workflowTokens")
    public List<WorkflowToken> getWorkflowTokenList() {
        return m_workflowTokenList;
    }

    public static WorkflowTokenListBuilder builder() {
        return new WorkflowTokenListBuilder();
    }
}

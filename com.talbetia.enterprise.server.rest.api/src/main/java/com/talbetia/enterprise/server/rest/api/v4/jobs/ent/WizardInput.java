/*
 * Holds a wizard input's workflow parameters and view values as two read-only maps that Jackson
 * builds from JSON and writes back out.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

import javax.json.JsonValue;

public class WizardInput {

    final Map<String, String> m_workflowParameters;

    final Map<String, JsonValue> m_viewValues;

    @JsonCreator
    public WizardInput(@JsonProperty("workflowParameters") final Map<String, String> workflowParameters,
        @JsonProperty("viewValues") final Map<String, JsonValue> viewValues) {
        // A property missing from the JSON arrives as null and becomes an empty map, so neither
        // getter ever returns null.
        m_workflowParameters =
            workflowParameters != null ? Collections.unmodifiableMap(workflowParameters) : Collections.emptyMap();
        m_viewValues = viewValues != null ? Collections.unmodifiableMap(viewValues) : Collections.emptyMap();

    }

    /**
     * NON_EMPTY leaves an empty map out of the output, and reading that output back yields an
     * empty map again through the constructor.
     */
    @JsonProperty("workflowParameters")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, String> getWorkflowParameters() {
        return m_workflowParameters;
    }

    @JsonProperty("viewValues")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, JsonValue> getViewValues() {
        return m_viewValues;
    }

}

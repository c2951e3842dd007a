package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.DiscriminatorMapping;
import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Object that defines how a <code>PostExecAction</code> must look like as a JSON object.
 *
 * @noreference This class is not intended to be referenced by clients.
 *
 * @noimplement This class is not intended to be implemented by clients.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // Because getType() already writes "type", EXISTING_PROPERTY makes Jackson read the subtype
    // from that property instead of adding a second one. Each name listed here must equal the
    // subclass's @JsonTypeName, or the written JSON cannot be read back.
    @JsonSubTypes.Type(value = SendMailAction.class, name = "SendMail"),
    @JsonSubTypes.Type(value = SaveReportAction.class, name = "SaveReport"),
    @JsonSubTypes.Type(value = CallWorkflowAction.class, name = "CallWorkflow")})
@Schema(title = "Action", description = "Represents a single action that is triggered after execution.",
        discriminatorProperty = "type",
        discriminatorMapping = {
            @DiscriminatorMapping(value = "SendMail", schema = SendMailAction.class),
            @DiscriminatorMapping(value = "SaveReport", schema = SaveReportAction.class),
            @DiscriminatorMapping(value = "CallWorkflow", schema = CallWorkflowAction.class)
        },
        requiredProperties = { "type" })
public abstract class Action {

    /**
     * The custom name of the action.
     */
    private final String m_customName;

    /**
     * @param customName the custom name for this action. If <code>null</code> is given it will be converted to an empty
     *            string.
     */
    protected Action(final String customName) {
        // Trimming turns null, "" and "  " all into "", so the field is never null and
        // equals/hashCode can use it without null checks.
        m_customName = StringUtils.trimToEmpty(customName);
    }

    /**
     * @return the action type, must not be <code>null</code>
     */
    @JsonProperty("type")
    @Schema(description = "The action's type.")
    private String getType() {
        // A subclass without @JsonTypeName falls back to its simple class name. That name must
        // then also be the one registered in @JsonSubTypes.
        var tn = this.getClass().getAnnotation(JsonTypeName.class);
        if (tn != null) {
            return tn.value();
        } else {
            return this.getClass().getSimpleName();
        }
    }

    /**
     * @return the custom name of this action, not <code>null</code>
     */
    @JsonProperty("customName")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @Schema(description = "The action's custom name.", example = "my action")
    public String getCustomName() {
        return m_customName;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // instanceof accepts any subclass, so at this level two actions of different types with
        // the same custom name compare equal. The subclasses add an exact class check.
        if (!(obj instanceof Action)) {
            return false;
        }

        return m_customName.equals(((Action)obj).m_customName);
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 1;
        // For the empty name (hash 0) this gives 1 * 37 + 0 = 37.
        result = result * prime + m_customName.hashCode();
        return result;
    }
}

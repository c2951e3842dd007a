package com.talbetia.enterprise.client.api.jobactions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract Base Class for a job action - an Action that can be created/executed by a client to be performed by the
 * server.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = SendMailAction.class, name = "SendMail"),
    @JsonSubTypes.Type(value = SaveReportAction.class, name = "SaveReport"),
    @JsonSubTypes.Type(value = CallWorkflowAction.class, name = "CallWorkflow")})
public abstract class Action {

    // This is never null after the String constructor or read(), so equals and hashCode
    // dereference it directly. The no-arg constructor leaves it null until read() runs.
    private String m_customName;

    /**
     * For Jackson and externalizer.
     */
    protected Action() {
        // for Jackson and externalizer
    }

    /**
     * @param customName The custom name of the action, trimmed; null becomes empty.
     */
    protected Action(final String customName) {
        // For example "  mail " becomes "mail" and null becomes "".
        m_customName = StringUtils.trimToEmpty(customName);
    }

    /**
     * @return The type name of the action, taken from {@link JsonTypeName} or else the simple class name.
     */
    @JsonProperty("type")
    private String getType() {
        // With EXISTING_PROPERTY, Jackson picks the subtype from this "type" value, so it must
        // equal a name in JsonSubTypes. Without the annotation the simple class name is used.
        JsonTypeName tn = getClass().getAnnotation(JsonTypeName.class);
        if (tn != null) {
            return tn.value();
        }
        return getClass().getSimpleName();
    }

    /**
     * @return The custom name of the action. This may be empty but shall never return null.
     */
    @JsonProperty("customName")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getCustomName() {
        return m_customName;
    }

    /**
     * Used by externalizers to implement {@link ObjectInput#readObject()}.
     *
     * @param in The object stream.
     * @return The current version of the class.
     * @throws IOException If an I/O error occurs
     * @throws ClassNotFoundException Class not found exception
     */
    protected final int read(final ObjectInput in) throws IOException, ClassNotFoundException {
        // The version int precedes the custom name, mirroring write(). Subclasses read their own
        // fields after this call.
        int version = in.readInt();
        m_customName = in.readUTF();
        return version;
    }

    /**
     * Used by externalizers to implement {@link ObjectOutput#writeObject(Object)}.
     *
     * @param out The object stream.
     * @param version The current version of the class.
     * @throws IOException If an I/O error occurs
     */
    protected final void write(final ObjectOutput out, final int version) throws IOException {
        out.writeInt(version);
        out.writeUTF(m_customName);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Action)) {
            return false;
        }
        // Only the custom name is compared here. Subclasses compare their own fields and check
        // their own type first.
        return m_customName.equals(((Action)obj).m_customName);
    }

    @Override
    public int hashCode() {
        // Depends only on the custom name, consistent with equals.
        final int prime = 37;
        int result = 1;
        result = result * prime + m_customName.hashCode();
        return result;
    }

}

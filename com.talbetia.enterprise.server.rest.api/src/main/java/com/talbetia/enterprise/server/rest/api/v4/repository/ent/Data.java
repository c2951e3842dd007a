package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class Data extends RepositoryItem {

    private final long m_size;

    /**
     * Builder for {@link Data}.
     */
    public static class DataBuilder extends RepositoryItemBuilder<@NonNull DataBuilder, @NonNull Data> {

        long m_size;

        DataBuilder(final String path, final long size) {
            super(path, Type.Data);
            m_size = size;
        }

        @Override
        public @NonNull Data build() {
            return new Data(this);
        }

    }

    @JsonCreator
    private Data(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("path") final String path,
        @JsonProperty("type") final Type type, @JsonProperty("size") final long size,
        @JsonProperty("owner") final String owner, @JsonProperty("createdOn") final ZonedDateTime createdOn,
        @JsonProperty("lastEditedOn") final ZonedDateTime lastEditedOn,
        @JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn) {
        super(namespaces, controls, path, type, owner, createdOn, lastEditedOn, lastUploadedOn);
        m_size = size;
    }

    Data(final DataBuilder builder) {
        super(builder);
        m_size = builder.m_size;
        builder.reset();
    }

    /**
     * Returns the size of this data file in bytes.
     *
     * @return The size of this data file in bytes.
     */
    @JsonProperty("size")
    public long getSize() {
        return m_size;
    }

    /**
     * Returns a new instance of type {@link DataBuilder}.
     *
     * @param path The path of the repository item.
     * @param size The size of the data file in bytes.
     * @return a new {@link DataBuilder} instance.
     */
    public static DataBuilder builder(final String path, final long size) {
        return new DataBuilder(path, size);
    }

}

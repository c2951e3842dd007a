/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor): only the members this project calls. The
 * framework exports paths as URIs with the exporter factories; the stand-in exports none and takes them unused.
 */
package org.knime.filehandling.core.connections.meta.base;

import java.util.Optional;

import org.knime.filehandling.core.connections.meta.FSConnectionFactory;
import org.knime.filehandling.core.connections.uriexport.URIExporterFactory;
import org.knime.filehandling.core.testing.DefaultFSTestInitializerProvider;

/**
 * Describes a type of file system: how connections are opened, whether it holds workflows, how tests set it up.
 */
public final class BaseFSDescriptor {

    private final FSConnectionFactory m_connectionFactory;

    private final boolean m_isWorkflowAware;

    private final DefaultFSTestInitializerProvider m_testInitializerProvider;

    private BaseFSDescriptor(final Builder builder) {
        m_connectionFactory = builder.m_connectionFactory;
        m_isWorkflowAware = builder.m_isWorkflowAware;
        m_testInitializerProvider = builder.m_testInitializerProvider;
    }

    /** @return the factory of connections */
    public FSConnectionFactory getConnectionFactory() {
        return m_connectionFactory;
    }

    /** @return whether the file system holds workflows as items of their own */
    public boolean isWorkflowAware() {
        return m_isWorkflowAware;
    }

    /** @return what sets the file system up for tests, if anything */
    public Optional<DefaultFSTestInitializerProvider> getFSTestInitializerProvider() {
        return Optional.ofNullable(m_testInitializerProvider);
    }

    /**
     * Builds a descriptor.
     */
    public static final class Builder {

        private FSConnectionFactory m_connectionFactory;

        private boolean m_isWorkflowAware;

        private DefaultFSTestInitializerProvider m_testInitializerProvider;

        /**
         * @param factory the factory of connections
         * @return this builder
         */
        public Builder withConnectionFactory(final FSConnectionFactory factory) {
            m_connectionFactory = factory;
            return this;
        }

        /**
         * @param isWorkflowAware whether the file system holds workflows as items of their own
         * @return this builder
         */
        public Builder withIsWorkflowAware(final boolean isWorkflowAware) {
            m_isWorkflowAware = isWorkflowAware;
            return this;
        }

        /**
         * @param exporterId the id of the exporter
         * @param factory its factory, which the stand-in does not use
         * @return this builder
         */
        public Builder withURIExporterFactory(final String exporterId, final URIExporterFactory factory) {
            return this;
        }

        /**
         * @param provider what sets the file system up for tests
         * @return this builder
         */
        public Builder withTestInitializerProvider(final DefaultFSTestInitializerProvider provider) {
            m_testInitializerProvider = provider;
            return this;
        }

        /** @return the descriptor */
        public BaseFSDescriptor build() {
            return new BaseFSDescriptor(this);
        }
    }
}

/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider): only the members this project calls.
 */
package org.knime.filehandling.core.connections.meta.base;

import org.knime.filehandling.core.connections.meta.FSType;

/**
 * Gives the descriptor of a type of file system; what a plug-in registers with the framework.
 */
public abstract class BaseFSDescriptorProvider {

    private final FSType m_fsType;

    private final BaseFSDescriptor m_descriptor;

    /**
     * @param fsType the type
     * @param descriptor its descriptor
     */
    protected BaseFSDescriptorProvider(final FSType fsType, final BaseFSDescriptor descriptor) {
        m_fsType = fsType;
        m_descriptor = descriptor;
    }

    /** @return the type */
    public FSType getFSType() {
        return m_fsType;
    }

    /** @return the descriptor */
    public BaseFSDescriptor getFSDescriptor() {
        return m_descriptor;
    }
}

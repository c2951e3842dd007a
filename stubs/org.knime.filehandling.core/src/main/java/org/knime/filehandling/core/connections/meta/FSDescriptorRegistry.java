/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.FSDescriptorRegistry): only the members this project calls. The
 * framework's plug-ins register their descriptor providers; the stand-in finds those listed for
 * java.util.ServiceLoader (META-INF/services/org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider).
 */
package org.knime.filehandling.core.connections.meta;

import java.util.Optional;
import java.util.ServiceLoader;

import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptor;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;

/**
 * The descriptors of the registered types of file systems.
 */
public final class FSDescriptorRegistry {

    private FSDescriptorRegistry() {
    }

    /**
     * @param type a type of file system
     * @return the descriptor that a registered provider gives for it, if any
     */
    public static Optional<BaseFSDescriptor> getFSDescriptor(final FSType type) {
        return ServiceLoader.load(BaseFSDescriptorProvider.class).stream().map(ServiceLoader.Provider::get)
            .filter(p -> p.getFSType() == type).map(BaseFSDescriptorProvider::getFSDescriptor).findFirst();
    }
}

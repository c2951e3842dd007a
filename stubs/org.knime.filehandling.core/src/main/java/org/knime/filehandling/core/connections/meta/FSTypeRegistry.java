/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.FSTypeRegistry): only the members this project calls.
 */
package org.knime.filehandling.core.connections.meta;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types of file systems, by id.
 */
public final class FSTypeRegistry {

    private static final Map<String, FSType> TYPES = new ConcurrentHashMap<>();

    private FSTypeRegistry() {
    }

    /**
     * @param typeId the id
     * @param name the name shown, used when the type is new
     * @return the type of that id
     */
    public static FSType getOrCreateFSType(final String typeId, final String name) {
        return TYPES.computeIfAbsent(typeId, id -> new FSType(id, name));
    }

    /**
     * @param typeId an id
     * @return the type of that id, if there is one
     */
    public static Optional<FSType> getFSType(final String typeId) {
        return Optional.ofNullable(TYPES.get(typeId));
    }
}

package com.talbetia.enterprise.server.mason;

import java.util.HashMap;

/**
 * Registry of namespaces keyed by their prefix. It is injected into {@link MasonObject} during deserialization to
 * resolve prefixed relations.
 */
public final class NamespaceRegistry extends HashMap<String, Namespace> {
    /**
     * Fixed serial version for this Serializable HashMap subclass.
     */
    private static final long serialVersionUID = 5349537906898325419L;
}

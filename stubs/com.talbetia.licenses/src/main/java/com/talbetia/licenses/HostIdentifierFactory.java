/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.HostIdentifierFactory): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * Describes one kind of host identifier.
 *
 * @param <T> the identifier type
 */
public final class HostIdentifierFactory<T extends HostIdentifier> {

    private final Class<T> m_class;

    private final String m_label;

    /**
     * @param clazz the identifier class
     * @param label the label shown for it
     */
    public HostIdentifierFactory(final Class<T> clazz, final String label) {
        m_class = clazz;
        m_label = label;
    }

    /** @return the identifier class */
    public Class<T> getHostIdentifierClass() {
        return m_class;
    }

    /** @return the label shown for the identifier */
    public String getLabel() {
        return m_label;
    }
}

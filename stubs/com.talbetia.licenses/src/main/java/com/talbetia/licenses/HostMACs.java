/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.HostMACs): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

import java.util.List;

/**
 * Binds a licence to the MAC addresses of a host.
 */
public final class HostMACs implements HostIdentifier {

    private final List<String> m_macs;

    /**
     * @param macs the MAC addresses
     */
    public HostMACs(final List<String> macs) {
        m_macs = List.copyOf(macs);
    }

    /** @return the MAC addresses */
    public List<String> getHostMACs() {
        return m_macs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.join(", ", m_macs);
    }
}

/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.workbench.explorer.MountPoint):
 * only the members this project calls.
 */
package org.knime.workbench.explorer;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * A mounted content provider.
 */
public final class MountPoint {

    private final AbstractContentProvider m_provider;

    MountPoint(final AbstractContentProvider provider) {
        m_provider = provider;
    }

    /** @return the content provider, <code>null</code> if its factory is not installed here */
    public AbstractContentProvider getProvider() {
        return m_provider;
    }
}

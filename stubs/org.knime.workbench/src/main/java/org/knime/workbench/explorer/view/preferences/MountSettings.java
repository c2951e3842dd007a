/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.explorer.view.preferences.MountSettings): only the members this project calls.
 */
package org.knime.workbench.explorer.view.preferences;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * The settings of a mount point.
 */
public class MountSettings {

    private final String m_content;

    /** @param provider the mounted content provider */
    public MountSettings(final AbstractContentProvider provider) {
        m_content = provider.saveState();
    }

    /** @return the provider's saved state */
    public String getContent() {
        return m_content;
    }
}

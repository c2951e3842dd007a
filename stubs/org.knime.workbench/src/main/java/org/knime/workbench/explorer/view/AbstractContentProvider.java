/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.explorer.view.AbstractContentProvider): only the members this project calls.
 */
package org.knime.workbench.explorer.view;

/**
 * The content shown under a mount point.
 */
public abstract class AbstractContentProvider {

    private final String m_mountID;

    /** @param mountID the mount id */
    protected AbstractContentProvider(final String mountID) {
        m_mountID = mountID;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_mountID;
    }

    /** @return the state to mount it again from */
    public abstract String saveState();

    /** @return whether it reaches its content through a server's REST API */
    public boolean isUseRest() {
        return false;
    }
}

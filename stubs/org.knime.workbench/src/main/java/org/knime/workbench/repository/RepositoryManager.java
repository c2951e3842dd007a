/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.workbench.repository.RepositoryManager): only the members this project calls.
 */
package org.knime.workbench.repository;

/**
 * The node repository. The stand-in engine's node kinds are plain classes named in each node.xml, so the
 * repository has no categories to load.
 */
public final class RepositoryManager {

    /** The repository. */
    public static final RepositoryManager INSTANCE = new RepositoryManager();

    private final Root m_root = new Root();

    private RepositoryManager() {
    }

    /** @return the root of the repository, without categories */
    public Root getRoot() {
        return m_root;
    }

    /** The root of the repository. */
    public static final class Root {
        private Root() {
        }
    }
}

package com.talbetia.enterprise.repository;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents an item (file or directory) inside the repository.
 *
 */
public class RepoItem {

    private final String m_relFullPath;
    private final File m_baseDir;

    // kind of item:
    private boolean m_isWorkflow;
    private boolean m_isTemplate;
    private boolean m_isWorkflowGroup;
    private boolean m_isFile;

    // position in the repository tree:
    private RepoItem m_parent;
    /**
     * Null until setChildren is called.
     */
    private LinkedList<RepoItem> m_children;

    /**
     * Constructs a repository item with the given location relative to the base
     * directory.
     * 
     * @param baseDir The base directory this item is relative to -- usually the
     *            repository directory, left over to identify the base directory
     *            from which the path is relative to.
     * @param relFullPath The path inside the given repository, starting with a
     *            leading/mandatory slash.
     * @param parent The parent object in the repository tree (which is not the
     *            fileparent).
     */
    public RepoItem(final File baseDir, final String relFullPath,
            final RepoItem parent) {
        // Path rules: the path must start with "/", and only the root "/" may end with a slash.
        // "/a/b" is accepted; "a/b" and "/a/" are rejected.
        if (relFullPath == null || relFullPath.isEmpty()) {
            throw new IllegalArgumentException("Path of repository item "
                    + "can't be null nor empty");
        }
        if (relFullPath.charAt(0) != '/') {
            throw new IllegalArgumentException("Path of repository item must "
                    + "start with a slash");
        }
        if (relFullPath.length() > 1
                && relFullPath.charAt(relFullPath.length() - 1) == '/') {
            throw new IllegalArgumentException("Path of repository item must "
                    + "not end with a slash");
        }
        if (relFullPath.length() > 1 && parent == null) {
            throw new IllegalArgumentException("Items must have a parent "
                    + "(except for the root).");
        }
        m_relFullPath = relFullPath;
        // baseDir is not checked and may be null.
        m_baseDir = baseDir;
        m_parent = parent;
    }

    /**
     * Only to be called for directories.
     * 
     * @param children to set
     */
    public void setChildren(final Collection<RepoItem> children) {
        // Copies the collection into a new list, so later changes to the argument don't reach this
        // item; the RepoItem elements themselves are shared.
        m_children = new LinkedList<RepoItem>(children);
    }

    /**
     * Only useful for directories.
     * 
     * @return the children
     */
    public LinkedList<RepoItem> getChildren() {
        // Returns the internal list (null before setChildren), so changes made by the caller alter
        // this item.
        return m_children;
    }

    /**
     * @return the parent item in the repository tree (not a {@link File}).
     */
    public RepoItem getParent() {
        return m_parent;
    }

    /**
     * @return the isWorkflow
     */
    public boolean isWorkflow() {
        return m_isWorkflow;
    }

    /**
     * @param isWorkflow the isWorkflow to set
     */
    public void setWorkflow(final boolean isWorkflow) {
        // Each kind flag is set on its own and defaults to false; nothing here keeps them mutually
        // exclusive.
        m_isWorkflow = isWorkflow;
    }

    /**
     * @return the isTemplate
     */
    public boolean isTemplate() {
        return m_isTemplate;
    }

    /**
     * @param isTemplate the isTemplate to set
     */
    public void setTemplate(final boolean isTemplate) {
        m_isTemplate = isTemplate;
    }

    /**
     * @return the isWorkflowGroup
     */
    public boolean isWorkflowGroup() {
        return m_isWorkflowGroup;
    }

    /**
     * @param isWorkflowGroup the isWorkflowGroup to set
     */
    public void setWorkflowGroup(final boolean isWorkflowGroup) {
        m_isWorkflowGroup = isWorkflowGroup;
    }

    /**
     * @return the isFile
     */
    public boolean isFile() {
        return m_isFile;
    }

    /**
     * @param isFile the isFile to set
     */
    public void setFile(final boolean isFile) {
        m_isFile = isFile;
    }

    /**
     * @return the full path of the item, relative to the given repository
     *         directory
     */
    public String getRelFullPath() {
        return m_relFullPath;
    }

    /**
     * @return the base directory this item is relative to.
     */
    public File getBaseDir() {
        return m_baseDir;
    }
}

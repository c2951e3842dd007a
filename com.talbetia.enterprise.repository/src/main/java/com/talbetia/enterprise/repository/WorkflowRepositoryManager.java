package com.talbetia.enterprise.repository;

import com.talbetia.enterprise.repository.FileLock.LockHandle;
import com.talbetia.enterprise.repository.metainfo.MetaInfoElement;
import com.talbetia.enterprise.repository.metainfo.MetaInfoInputHandler;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;

/**
 * Manager class for the server repository. Serves as an abstraction layer for handling the server repository. The
 * repository component of the KNIME AP provides an organizer-like API for accessing the workflow and node container
 * structure of the server. The manager provides low-level storage level access to it, meaning the server repository
 * became a (mostly structured) file repository and is likewise accessed.
 * <p>
 * It is recommended that only the implementation classes of the repository component themselves use this class. All
 * functional access should go through the 'high-level' repository component.
 * <p>
 * Functions of this class can be used by any code running on the server where the underlying structure of the
 * repository is known and those functions are externally accessible.
 * </p>
 */
public class WorkflowRepositoryManager {

    private static final Logger LOGGER = Logger.getLogger(WorkflowRepositoryManager.class.getName());

    /**
     * Compared without regard to case in listings and in isDataFile, but isMetaInfoFile compares
     * case-sensitively.
     */
    private static final String[] EXCLUDED_FILES = new String[] {"workflowset.meta", ".project"};

    /** Buffer size for reading from server repository streams. */
    private static final int BUFF_SIZE = 16384;

    /** Root directory of the server repository. */
    private final File m_managerRoot;

    /** Location of the workflow area in the server repository. */
    private final File m_workflowBase;

    private final String WORKFLOW_DIR = "workflows";

    /** Location of the runtime area in the server repository. */
    private final File m_runtimeBase;

    private final String RUNTIME_DIR = "runtime";

    /** Location of some temporary workspace area in the server repository. */
    private final File m_tempBase;

    private final String TEMP_DIR = "temp";

    /** Location of the lock area for repository and flow access. */
    private final File m_lockBase;

    private final String LOCK_DIR = "locks";

    /* >> Constants for parsing node-specific properties. */

    private static final String STATE_LINE = "<entry key=\"state\" type=\"xstring\" value=\"";

    /**
     * Must match a whole line exactly, including the absence of indentation.
     */
    private static final String MSG_CONFIG_LINE = "<config key=\"node_message\">";

    private static final String MSG_LINE = "<entry key=\"message\" type=\"xstring\" value=\"";

    /**
     * Constructor taking the repository root from a system property.
     */
    public WorkflowRepositoryManager() {
        // Everything in the repository is located relative to this property. Without it the
        // manager cannot be built.
        String rootPath = System.getProperty("com.talbetia.server.repository_path");
        if (rootPath == null) {
            throw new IllegalStateException("The root of the server repository is not defined.\n"
                    + "KNIME Server need to have set the system property:\n"
                    + "-Dcom.knime.server.repository_path=<path_to_server_repository>");
        }
        m_managerRoot = new File(rootPath);
        // Rejected before mkdirs, which would otherwise just fail silently on a file.
        if (m_managerRoot.exists() && m_managerRoot.isFile()) {
            throw new IllegalArgumentException("Server repository must be a directory, but is a file (" + // FIXME: LocString
                    m_managerRoot.getAbsolutePath() + ")");
        }
        m_managerRoot.mkdirs();
        // Success is judged by exists() rather than the result of mkdirs, because mkdirs returns
        // false for a directory that is already there.
        if (!m_managerRoot.exists()) {
            throw new IllegalArgumentException("Server repository doesn't exist and can't be created (" + // FIXME: LocString
                    m_managerRoot.getAbsolutePath() + ")");
        }
        if (!m_managerRoot.canRead()) {
            throw new IllegalArgumentException("No read access to server repository (" + // FIXME: LocString
                    m_managerRoot.getAbsolutePath() + ")");
        }

        m_workflowBase = new File(m_managerRoot, WORKFLOW_DIR);
        m_runtimeBase = new File(m_managerRoot, RUNTIME_DIR);
        m_tempBase = new File(m_managerRoot, TEMP_DIR);
        m_lockBase = new File(m_managerRoot, LOCK_DIR);

        m_workflowBase.mkdirs();
        if (!m_workflowBase.exists()) {
            throw new IllegalArgumentException("Workflow repository doesn't exist and can't be created (" + // FIXME: LocString
                    m_workflowBase.getAbsolutePath() + ")");
        }
        if (!m_workflowBase.canRead()) {
            throw new IllegalArgumentException("No read access to workflow repository (" + // FIXME: LocString
                    m_workflowBase.getAbsolutePath() + ")");
        }

        // Lock and temp areas need write access, while the workflow area is only checked for read
        // access.
        m_lockBase.mkdirs();
        if (!m_lockBase.exists()) {
            throw new IllegalArgumentException("Sub-dir for access locks in repository doesn't exist" + // FIXME: LocString
                    "and can't be created (" + m_lockBase.getAbsolutePath() + ")");
        }
        if (!m_lockBase.canWrite()) {
            throw new IllegalArgumentException("No write access to sub-dir for access locks in repository (" + // FIXME: LocString
                    m_lockBase.getAbsolutePath() + ")");
        }

        m_tempBase.mkdirs();
        if (!m_tempBase.exists()) {
            throw new IllegalArgumentException("Temp space in repository doesn't exist and can't be created (" + // FIXME: LocString
                    m_tempBase.getAbsolutePath() + ")");
        }
        if (!m_tempBase.canWrite()) {
            throw new IllegalArgumentException("No write access to temp space in repository (" + // FIXME: LocString
                    m_tempBase.getAbsolutePath() + ")");
        }

        // Only the runtime area is optional. Its absence is logged, and construction carries on.
        m_runtimeBase.mkdirs();
        if (!m_runtimeBase.exists()) {
            // write warning, but don't stop the server.
            LOGGER.warning("Cannot create directory for runtime workspaces (" + // FIXME: LocString
                    m_runtimeBase.getAbsolutePath() + "), " + "job execution will be disabled");
        }
    }

    public File getLocation() {
        return m_managerRoot;
    }

    /**
     * Returns the server default preferences if they exist.
     *
     * @return the preference file or null
     */
    public File getServerPreferencesFile() {

        File pref = new File(m_managerRoot, ".preferences.epf");
        if (pref.isFile() && pref.canRead()) {
            return pref;
        } else {
            return null;
        }
    }

    /**
     * Finds the longest existing part from the beginning of a workflow's path name. The path must be represented in the
     * custom KNIME AP path syntax.
     *
     * @param itemName a path of a server item (workflow, file, node,...)
     * @return either the part of the path that matched a server item or "/" if the whole path is invalid,
     */
    public String getLongestExistingPath(final String itemName) {
        // Terminates at the latest at the workflow base, which the constructor created. If the
        // walk leaves the workflow area, getWorkflowNameFrom throws and "/" is returned.
        File dir = getFileInWorkflowArea(itemName);
        while (true) {
            if (dir.exists()) {
                try {
                    return getWorkflowNameFrom(dir);
                } catch (IOException e) {
                    return "/";
                }
            } else {
                dir = dir.getParentFile();
            }
            if (dir == null) {
                return "/";
            }
        }
    }

    /**
     * Returns the parent directory or null, if the parameter is a root directory
     *
     * @param name a path in the KNIME AP syntax for workflow repositories
     * @return the parent workflow group or <code>null</code> if name is the root and therefore doesn't have a parent.
     */
    public String getParent(final String name) {
        File dir = getFileInWorkflowArea(name);
        // The comparison with the workflow base ignores case. Top-level items get "/" through
        // getWorkflowNameFrom, because their parent is the base.
        if (dir.getAbsolutePath().toLowerCase().equals(m_workflowBase.getAbsolutePath().toLowerCase())) {
            return "/";
        }
        File parent = dir.getParentFile();
        if (parent == null || !parent.exists()) {
            return null;
        } else {
            try {
                return getWorkflowNameFrom(parent);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Takes a path and returns the list of the content of the corresponding folder of the workflow repository.
     *
     * @param dirName a path in the KNIME AP syntax of a workflow group
     * @return a list of strings of directory entries (workflows, workflow groups or other files) or <code>null</code>
     *         if the denoted directory doesn't exist.
     */
    public List<String> getSubGroupsOrFlows(String dirName) {
        File parent = getFileInWorkflowArea(dirName);
        return getSubGroupsOrFlows(parent);
    }

    /**
     * Takes a path and returns the list of the content of the corresponding folder of the workflow repository.
     *
     * @param parent a directory in the server repository
     * @return a list of strings of directory entries (workflows, workflow groups) or <code>null</code> if the denoted
     *         directory doesn't exist.
     */
    private List<String> getSubGroupsOrFlows(final File parent) {

        if (!parent.exists()) {
            return null;
        }
        LinkedList<String> result = new LinkedList<String>();
        if (!parent.isDirectory()) {
            return result;
        }
        // Workflows, nodes, metanodes and templates list as empty, so callers never see the inside
        // of a workflow.
        if (isWorkflowDir(parent) || isNodeDir(parent) || isMetaNodeDir(parent) || isTemplateDir(parent)) {
            return result;
        }
        File[] childFiles = parent.listFiles();
        if (childFiles == null) {
            return result;
        }
        for (File f : childFiles) {
            String name = f.getName();
            // Names holding '/' or '\' are left out of the listing. Directories are listed without
            // checking EXCLUDED_FILES.
            if (f.isDirectory() && name.indexOf('/') < 0 && name.indexOf('\\') < 0) {
                result.add(f.getName());
            }
            if (f.isFile()) {
                boolean include = true;
                for (String excl : EXCLUDED_FILES) {
                    if (excl.equalsIgnoreCase(name)) {
                        include = false;
                        break;
                    }
                    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
                        include = false;
                        break;
                    }
                }
                if (include) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Returns all paths to workflows or workflow groups that are contained in the denoted workflow group. That
     * includes paths denoting workflows or workflow groups in workflow groups in the given group. The paths include
     * the path of the given group. The order of the list is in descending order, seen from the hierarchy of items.
     *
     * @param dirName a workflow group directory
     * @return a list of paths of all contained items (including subgroups and their items). Templates will only be
     *         returned if the given dirName itself points to the road up to a template. Returns an empty list if
     *         the given dirname doesn't denote a directory or doesn't exist.
     */
    public List<String> getAllContainedItemPaths(final String dirName) {
        File parent = getFileInWorkflowArea(dirName);
        if (!parent.isDirectory()) {
            return Collections.emptyList();
        }
        // getAllChildItems always returns a LinkedList, so inserting the group name at the front
        // is allowed.
        List<String> items = getAllChildItems(dirName);
        // add the group name first
        items.add(0, dirName);
        return items;
    }

    /**
     * Gets all child groups and flows (+ templates) of a workflow group, including the groups' contents.
     *
     * @param path a group in the repository
     * @return a list of paths of all contained workflows or workflow groups. Templates will be delivered only if the
     *         current path denotes a template or the path leading to a template.
     */
    private List<String> getAllChildItems(final String path) {
        LinkedList<String> result = new LinkedList<String>();
        List<String> childs = getSubGroupsOrFlows(path);
        if (childs == null) {
            return result;
        }
        for (String c : childs) {
            // Avoids a double slash when path ends with '/'. "/g" plus "a" gives "/g/a", and "/"
            // plus "a" gives "/a".
            String childPath = path.endsWith("/") ? path + c : path + "/" + c;
            result.add(childPath);
            // Only workflow groups are descended into. For "/g" holding group "a" (with workflow
            // "w") and file "f", the result is "/g/a", "/g/a/w", "/g/f", in pre-order. Sibling
            // order follows listFiles and is not fixed.
            if (isWorkflowGroupDir(childPath)) {
                result.addAll(getAllChildItems(childPath));
            }
        }
        return result;
    }

    /**
     * Creates a workflow group in the workflow area.
     *
     * @param name a path denoting a group path in the repository workflow area.
     * @return <code>true</code> if the workflow group has successfully been created or already exists.
     * @throws IOException if the path is not valid.
     */
    public boolean createWorkflowGroup(final String name) throws IOException {
        if (name == null) {
            return false;
        }
        checkName(name); // throws IOException if invalid name

        File f = getFileInWorkflowArea(name);
        // An existing target only counts as success if it is a workflow group. An existing
        // workflow or file yields false.
        if (f.exists()) {
            // create, unless append aborts with exception or if it already exists (no workflow).
            createMetaInfoFile(f);
            return isWorkflowGroupDir(f);
        }
        // get longest existing path part fragment, so that we can clean up
        // invalid remotely accessible (prefix) paths in case the creation
        // of the new one fails (could let one user create undeletable folders)
        String existingPath = getLongestExistingPath(name);
        // Capture the longest existing prefix before creating anything. Directories made by a
        // failed attempt can then be told apart from ones that were already there.
        File existingFile = new File(m_workflowBase, existingPath);

        // recursively create (if necessary) and append directory.
        boolean success = createWorkflowGroup(f);
        if (!success) {
            // recheck the longest path - another request could also try to create the group that we need,
            // which would now be recreated by us.
            String path = getLongestExistingPath(name);
            // if the path is not logically a prefix part of the original name
            // we don't have to delete anything.
            if (!path.toLowerCase().startsWith(existingPath.toLowerCase())) {
                // If the prefix no longer matches, the tree changed under a different name and
                // nothing here was created by this call.
                return success;
            }
            // otherwise cut away the first not newly created file.
            File file = new File(m_workflowBase, path);
            File prev = null;
            // Walk up from the now-existing path to the child directly below the previously
            // existing one. For existing "/a" and a failed "/a/b/c/d" that left "/a/b/c", prev
            // ends as "/a/b", and that subtree is removed. If nothing new exists, prev stays null.
            while (file != null && !file.equals(existingFile)) {
                prev = file;
                file = file.getParentFile();
            }
            if (prev != null && existingFile.equals(prev.getParentFile())) {
                // don't delete everything - if the existing file is the same
                // as file (prefix fully matches).
                // we don't use WorkflowRepositoryManager.deleteWorkflowGroup
                // because this method is not intended for recursive removal.
                deleteQuietlyInThread(prev);
            }
        }
        return success;
    }

    /**
     * Attaches another sub-directory to the existing workflow group - recursively creates the subdirectories - the
     * existing directory as well as all subsequent sub-dirs are marked as workflow group providing a hint file.
     *
     * @param f an (logically) existing or not existing file
     * @return <code>true</code> if the appending is successful
     */
    private boolean createWorkflowGroup(final File f) {
        // An existing directory is marked again with a meta-info file and then judged by its type.
        if (f.exists()) {
            // mark (another) time as workflow group
            createMetaInfoFile(f);
            return isWorkflowGroupDir(f);
        }
        // only create if above is or will become a valid workflow group
        if (f.getParentFile() == null) {
            return false;
        }
        // Parents are created from the top down. Each existing ancestor must be a workflow group,
        // so nothing is created inside a workflow. Nothing is created either when the nearest
        // existing ancestor lies outside the workflow area, because isWorkflowGroupDir only
        // accepts directories at or below m_workflowBase.
        if (!createWorkflowGroup(f.getParentFile())) {
            return false;
        }
        if (f.mkdir()) {
            createMetaInfoFile(f);
            return true;
        } else {
            return false;
        }
    }

    /**
     * recurses through the workflow directory hierarchy, and marks everything (as long as it doesn't have its own
     * meta-info file) as workflow group directory.
     */
    public void createAllMetaInfoFiles() {
        recCreateMetaInfo(getFileInWorkflowArea("/"));
    }

    /**
     * creates recursively all meta info files below dir and dir itself
     *
     * @param dir a directory within the workflow area or the workflow area dir.
     */
    private void recCreateMetaInfo(final File dir) {
        // A directory that already has a meta-info file stops the walk, and its subtree is left as
        // it is.
        if (containsMetainfoFile(dir)) {
            return;
        }
        createMetaInfoFile(dir);

        File[] ls = dir.listFiles();
        if (ls == null) {
            return;
        }
        for (File d : ls) {
            // Directories holding workflow.knime are never marked or descended into.
            if (d.isDirectory() && !containsWorkflowFile(d)) {
                recCreateMetaInfo(d);
            }
        }
    }

    /**
     * Create the meta info file in this directory if necessary. If the file already exists nothing happens - if it
     * doesn't exist it will be created. If nothing can be written or the file can't be created the operation is
     * ignored.
     *
     * @param dir the directory to create the meta-data file in.
     */
    private void createMetaInfoFile(final File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        if (new File(dir, "workflowset.meta").exists()) {
            return;
        } else {
            MetaInfoInputHandler.createDefaultFileFallback(dir);
        }
    }

    /**
     * Takes a workflow name and checks if the name denotes an item from the workflow area.
     *
     * @param name an item name
     * @return true if the name matches an existing item in the workflow area
     */
    public boolean existsInWorkflowArea(final String name) {
        if (name == null) {
            return false;
        }
        if (name.isEmpty()) {
            // The empty name stands for the workflow root and is answered without touching the
            // file system.
            return true; // root dir - exists trivially
        }
        File f = getFileInWorkflowArea(name);
        return f.exists();
    }

    /**
     * Takes a workflow name and checks if the name denotes a directory from the workflow area.
     *
     * @param name an item name
     * @return true if the name matches an existing directory item in the workflow area
     */
    public boolean isDirInWorkflowArea(final String name) {
        if (name == null) {
            return false;
        }
        if (name.isEmpty()) {
            return true; // root dir
        }
        File f = getFileInWorkflowArea(name);
        return f.isDirectory();
    }

    /**
     * Takes a workflow name, removes potential heading slashes and checks if the name denotes a workflow in the
     * workflow area.
     *
     * @param name an item name
     * @return true if the name matches an existing workflow in the workflow area
     */
    public boolean isWorkflowDir(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isWorkflowDir(f);
    }

    /**
     * Takes a workflow name, removes potential heading slashes and checks if the name denotes a metanode container in
     * the workflow area
     *
     * @param name an item name
     * @return true if the name matches an existing metanode in the workflow area
     */
    public boolean isMetaNodeDir(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isMetaNodeDir(f);
    }

    /**
     * Takes a node name, removes potential heading slashes and checks if the name denotes a node in the workflow area
     * Note that this is a mere heuristic and does not in any case check if the node definition is valid.
     *
     * @param name an item name
     * @return true if the name matches an existing node in the workflow area
     */
    public boolean isNodeDir(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isNodeDir(f);
    }

    /**
     * Takes a path and checks if the name denotes a workflow group in the workflow area.
     *
     * @param name an item name
     * @return true if the name matches an existing workflow group in the workflow area
     */
    public boolean isWorkflowGroupDir(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isWorkflowGroupDir(f);
    }

    /**
     * Takes a workflow name, removes potential heading slashes and checks if the name denotes a workflow template.
     *
     * @param name an item name
     * @return true if the name matches an existing template workflow in the workflow area
     */
    public boolean isTemplateDir(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isTemplateDir(f);
    }

    /**
     * Takes a file name and checks if the name denotes a data file (non-meta file). No checks are executed on the
     * validity of the file contents (parsing, workflow executability,..)
     *
     * @param name an item name
     * @return true if the name matches an existing data file in the workflow area
     */
    public boolean isDataFile(final String name) {
        if (name == null) {
            return false;
        }
        File f = getFileInWorkflowArea(name);
        return isDataFile(f);
    }

    /**
     * Checks if the file located at n1 and n2 are of the same type (either both are workflow groups, files or worklows)
     *
     * @param n1 first path
     * @param n2 second path
     * @return <code>true</code> if they are of the same type or if both don't exist
     */
    public boolean isOfSameType(final String n1, final String n2) {
        File f1 = getFileInWorkflowArea(n1);
        File f2 = getFileInWorkflowArea(n2);
        // Groups are tested before workflows, and a directory cannot be both. Two names that do
        // not exist count as the same type.
        if (isWorkflowGroupDir(f1)) {
            return isWorkflowGroupDir(f2);
        } else if (isWorkflowDir(f1)) {
            return isWorkflowDir(f2);
        } else if (isTemplateDir(f1)) {
            return isTemplateDir(f2);
        } else if (isDataFile(f1)) {
            return isDataFile(f2);
        } else {
            // n1 is neither file nor workflow group.
            if (!f1.exists()) {
                return !f2.exists();
            } else if (f1.isDirectory()) {
                // but happens to be a directory - other one must be one as well:
                return f2.isDirectory();
            } else {
                // other one can't be a directory if n1 isn't (files have last modified date)
                return f1.isFile() == f2.isFile();
            }
        }
    }

    /**
     * Determines the time when the workflow has last been modified.
     *
     * @param name path determining the workflow. name may start with a '/' (root dir of repository)
     * @return the time when the workflow has last been modified as returned by <code>File.lastModified()</code>, 0L if
     *         the invoking method shall, as per definition, return 0L only
     */
    public long lastModifiedWorkflow(final String name) {
        if (name == null) {
            return 0L;
        }
        File f = getFileInWorkflowArea(name);
        // File.lastModified and File.length both return 0L for a missing file. length is
        // unspecified for directories.
        return f.lastModified();
    }

    /**
     * Determines the length of the workflow as returned by <code>File.length</code>
     *
     * @param name path determining the workflow. name may start with a '/' (root dir of repository)
     * @return the length or 0L if the invoking method shall, as per definition, return 0L only
     */
    public long getLengthWorkflow(final String name) {
        if (name == null) {
            return 0L;
        }
        File f = getFileInWorkflowArea(name);
        return f.length();
    }

    /**
     * Takes a path and returns the list of the workflow and template names of the corresponding folder of the workflow
     * repository.
     *
     * @param dirName a path in the KNIME AP syntax of a workflow group
     * @return a list of strings of directory entries (workflows, workflow groups or other files) or <code>null</code>
     *         if the denoted directory doesn't exist.
     */
    public List<String> getWorkflowAndTemplateDirs(final String dirName) {
        File parent = getFileInWorkflowArea(dirName);
        if (!parent.exists()) {
            return null;
        }
        // Only direct children are checked. Missing, non-directory and unreadable locations all
        // give null.
        if (!parent.isDirectory()) {
            return null;
        }
        File[] subDirs = parent.listFiles();
        if (subDirs == null) {
            return null;
        }
        LinkedList<String> result = new LinkedList<String>();
        for (File d : subDirs) {
            if (isWorkflowDir(d) || isTemplateDir(d)) {
                result.add(d.getName());
            }
        }
        return result;
    }

    /**
     * Zips the content of a workflow group.
     *
     * @param name of the workflow to compress
     * @param exclude A list of paths relative to the flow directory that shall be excluded from zipping. The separator
     *            leading to regular non excluded paths must be '/'. If <code>null</code> or empty, nothing is excluded
     *            from any paths.
     * @throws IOException if the name doesn't denote a workflow
     * @throws FileNotFoundException if the name is a valid path but doesn't denote any file or workflow
     * @return temporary file with the zipped workflow
     * @throws IOException
     */
    public File getZippedWorkflow(final String name, final List<String> exclude) throws IOException,
            FileNotFoundException {
        // The read lock is taken before the name is resolved. The finally block releases it even
        // when resolving or zipping throws.
        FileLock.LockHandle readLock = readLock(name);
        if (readLock == null) {
            throw new IOException("Workflow can't be read. Currently written."); // FIXME: locstring
        }
        try {
            File f = getWorkflowDir(name);
            // The archive is created in the system temp directory, not the repository's temp area.
            // The caller owns and deletes it.
            File zipFile = File.createTempFile("ServerRepositoryFlowZip_" + f.getName(), ".zip");
            // 9 is the highest Deflater compression level.
            boolean complete = zipDir(zipFile, f, 9, exclude);
            if (!complete) {
                throw new IOException("I/O Error while packing workflow dir " + f.getAbsolutePath());
            }
            return zipFile;
        } finally {
            FileLock.releaseLock(readLock);
        }

    }

    /**
     * Zips the content of a workflow group. No files or directories are excluded.
     *
     * @param name The workflow to compress
     * @throws IOException if the name doesn't denote a workflow
     * @throws FileNotFoundException if the name is a valid path but doesn't denote any file or workflow
     * @return temporary file with the zipped workflow
     * @throws IOException
     */
    public File getZippedWorkflow(final String name) throws IOException, FileNotFoundException {
        return getZippedWorkflow(name, null);
    }

    /**
     * checks the workflow name for validity and throws an exception if the name can't be accepted as a workflow name
     *
     * @param workflowName the workflow name.
     * @throws IOException if the name is invalid
     */
    public void checkName(final String workflowName) throws IOException {
        // Only these characters are rejected. '/', '\' and ".." segments pass here and are handled
        // by getFileInWorkflowArea. A null name throws NullPointerException, while an empty name
        // passes.
        for (int i = 0; i < workflowName.length(); i++) {
            if ("*?#:\"<>|".indexOf(workflowName.charAt(i)) >= 0) {
                throw new IOException("The remote path contains an invalid character (*?#:\"<>|)"); // FIXME: locstring
            }
        }
    }

    /**
     * Creates a workflow directory in the repository. All intermediate directories for the workflow path will be
     * created.
     *
     * @param newWorkflow the name of the new workflow directory
     * @throws IOException if intermediate directories can't be created, writing the flow needs to lock first or cleanup
     *             fails
     */
    public void createWorkflowDirectory(final String newWorkflow) throws IOException {
        checkName(newWorkflow);
        File flowDir = getFileInWorkflowArea(newWorkflow);
        createWorkflowDirectory(flowDir);
    }

    /**
     * Creates a workflow directory in the repository. All intermediate directories for the workflow path will be
     * created.
     *
     * @param newWorkflowDir the name of the new workflow directory
     * @throws IOException if intermediate directories can't be created, writing the flow needs to lock first
     */
    private void createWorkflowDirectory(final File newWorkflowDir) throws IOException {

        // String prefix check on absolute paths, on top of the containment check in
        // getFileInWorkflowArea.
        if (!newWorkflowDir.getAbsolutePath().startsWith(m_workflowBase.getAbsolutePath())) {
            throw new IOException("Workflow to create must be in workflow area"); // FIXME: locstring
        }
        // An existing workflow or template is left untouched, which makes the call idempotent for
        // them.
        if (isWorkflowDir(newWorkflowDir) || isTemplateDir(newWorkflowDir)) {

            // workflow or template already exists - nothing to create.

        } else if (isWorkflowGroupDir(newWorkflowDir)) {
            throw new IOException("Can't create workflow - a workflow group with the same name exists.");
        } else if (newWorkflowDir.exists()) {
            throw new IOException("Can't create workflow - an element with the same name exists."); // FIXME: locstring
        } else {
            // the file is not a workflow or workflow group and doesn't exist.
            if (!createWorkflowGroup(newWorkflowDir.getParentFile())) {
                throw new IOException("Can't create workflow - unable to create"
                        + "workflow group it is contained in."); // FIXME: locstring
            }
            // The parent group exists at this point, so a single mkdir is enough.
            if (!newWorkflowDir.mkdir()) {
                throw new IOException("Can't create workflow - unable to create" + "workflow directory."); // FIXME: locstring
            }
        }
    }

    /**
     * Clears away the workflow and stores it temporarily.
     *
     * @param workflow a workflow
     * @param flowWriteLock a write lock for accessing the workflow
     * @return a handle for restoring the original workflow content - put into the temp area of the repo manager
     * @throws IOException if the requested element doesn't denote a workflow or template (locally),if the currently held
     *             lock is no write lock for the workflow, or if reading/clearing the workflow fails
     */
    public RestoreHandle clearoutWorkflow(final String workflow, final LockHandle flowWriteLock)
            throws IOException {
        // The lock must be a write lock for exactly this workflow name.
        if (!isWriteLockFor(workflow, flowWriteLock)) {
            throw new IOException("Provided lock is not a write lock for the flow."); // FIXME: locstring
        }
        return clearoutWorkflow(getWorkflowDir(workflow));
    }

    /**
     * Clears away the workflow and stores it temporarily.
     *
     * @param workflowDir a workflow dir
     * @throws IOException if the requested element doesn't denote a workflow or template (locally)
     * @return a handle for restoring the original workflow content - put into the temp area of the repo manager
     * @throws IOException if reading from or clearing the workflow fails.
     */
    public RestoreHandle clearoutWorkflow(final File workflowDir) throws IOException {
        if (!isWorkflowDir(workflowDir)) {
            // Apart from real workflows, only an empty plain directory directly inside a group can
            // be cleared out.
            if (!(isWorkflowGroupDir(workflowDir.getParentFile()) && workflowDir.isDirectory())) {
                throw new IOException("Can only backup workflows"); // FIXME: locstring
            }
            // additional non-instantiable workflow structure (formerly known as empty dir) - only allowed, if empty.
            File[] content = workflowDir.listFiles();
            if (content == null || content.length > 0) {
                throw new IOException("Can only backup workflows"); // FIXME: locstring
            }
        }
        // The name keeps its leading separator, e.g. "/g/w" for workflows/g/w, or "\g\w" on
        // Windows. The backup therefore lands at temp/g/w, mirroring the workflow path.
        String workflowName = workflowDir.getAbsolutePath().substring(m_workflowBase.getAbsolutePath().length());
        File tmp = getTempDir(workflowName);
        if (tmp.exists()) {
            // FileUtils.moveDirectory refuses an existing destination. A leftover backup under the
            // same name has to be removed before the move.
            FileUtils.deleteQuietly(tmp); // clear out potentially existing, very outdated temp content.
        }
        moveWorkflow(workflowDir, tmp);
        return new RestoreHandle(workflowName, tmp);
    }

    /**
     * Restores a workflow with the given workflow name to the restore backup content - overwriting the existing flow
     * (possibly also a changed flow or a flow overwritten by another flow).
     *
     * @param restoreHandle a backup hint for restoring a workflow.
     * @throws IOException if restoring fails for some reason
     */
    public void restoreWorkflow(final RestoreHandle restoreHandle) throws IOException {
        String flow = restoreHandle.getWorkflowName();
        File backup = restoreHandle.getBackDir();

        // The backup must be readable before the current content is touched.
        if (!backup.exists() || !backup.canRead()) {
            throw new IOException("Unable to restore flow " + flow + ". Can't read backup"); // FIXME: locstring
        }
        File[] backupFiles = backup.listFiles();
        if (backupFiles == null) {
            throw new IOException("Unable to restore flow " + flow + ". Can't read backup"); // FIXME: locstring
        }
        // delete the current content
        createWorkflowDirectory(flow);
        // createWorkflowDirectory throws if a group or another element now occupies the name. It
        // leaves an existing workflow in place.
        File flowDir = getFileInWorkflowArea(flow);
        if (flowDir.exists()) {
            File[] files = flowDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // FileUtils.forceDelete throws on the first entry it cannot remove, and the
                    // backup is then kept.
                    FileUtils.forceDelete(f);
                }
            }
        }
        for (File b : backupFiles) {
            // moveToDirectory with createDestDir false relies on flowDir existing, which
            // createWorkflowDirectory ensured.
            FileUtils.moveToDirectory(b, flowDir, false);
        }
        FileUtils.forceDelete(backup);
    }

    /**
     * deletes a backup as cleanup step
     *
     * @param backup the backup handle to be cleared finally.
     */
    public void clearBackup(final RestoreHandle backup) {
        FileUtils.deleteQuietly(backup.getBackDir());
    }

    /**
     * Imports a (potentially zipped) workflow stream from an input stream.
     *
     * @param inStream the input stream with the workflow content to create
     * @param dest the name (and path) of the workflow to create
     * @param stripLevel indicates how much of the file path in the archive to strip of during unzipping. 0 means the
     *            full zip file path is reproduced at the location <code>dest</code> of the server repository. 1 means
     *            that the first path element is omitted.
     * @return a textual description of the error if something went wrong, else an empty string.
     */
    public String importWorkflow(final InputStream inStream, final String dest, final int stripLevel) {
        try {
            checkName(dest);
        } catch (IOException e) {
            return e.getMessage();
        }
        // Unlike importLockedWorkflow, an existing template is rejected here.
        if (existsInWorkflowArea(dest) && !isWorkflowDir(dest)) {
            return "Upload remote destination must be a workflow."; // FIXME: locstring
        }

        File f = getFileInWorkflowArea(dest);
        if (!f.exists()) {
            // The destination and its groups are created before the write lock is taken.
            if (!(createWorkflowGroup(f.getParentFile()) && f.mkdir())) {
                return "Unable to create remote destination (" + dest + ")"; // FIXME: locstring
            }
        }
        // only get write lock for flow we want to write to.
        LockHandle lock = writeLock(dest);
        // The lock is taken and released here only. importLockedWorkflow never releases the lock
        // it is given.
        if (lock == null) {
            return "Can't save workflow. Workflow directory is in use."; // FIXME: locstring
        }
        try {
            // An empty string signals success, and any other string is the error message.
            return importLockedWorkflow(inStream, dest, lock, stripLevel);
        } finally {
            FileLock.releaseLock(lock);
        }
    }

    /**
     * imports (potentially zipped) workflow content from an stream into a workflow location as long as the workflow
     * currently lying at the location is write-locked. This method doesn't release the write lock on the destination.
     *
     * @param inStream the input stream with the workflow content to create
     * @param lockedDest the destination workflow name and path that is currently write-locked
     * @param destLock the write lock on the destination
     * @param stripLevel the level of stripping for the paths in the archive (see the same parameter for all related
     *            methods)
     * @return an empty string on successful import and a textual representation of the error if something went wrong
     */
    public String importLockedWorkflow(final InputStream inStream, final String lockedDest, final LockHandle destLock,
            final int stripLevel) {
        try {
            checkName(lockedDest);
        } catch (IOException e1) {
            return e1.getMessage();
        }

        String errorMsg = "";
        // Both an existing workflow and an existing template may be overwritten.
        if (existsInWorkflowArea(lockedDest) && !isWorkflowDir(lockedDest) && !isTemplateDir(lockedDest)) {
            return "Upload remote destination must be a workflow or template."; // FIXME: locstring
        }
        if (!isWriteLockFor(lockedDest, destLock)) {
            return "Internal Error: The destination must be write locked."; // FIXME: locstring
        }
        try {
            File f = getFileInWorkflowArea(lockedDest);
            if (!f.exists()) {
                if (!(createWorkflowGroup(f.getParentFile()) && f.mkdir())) {
                    return "Unable to create remote destination (" + lockedDest + ")"; // FIXME: locstring
                }
            }

            saveZipStreamAsWorkflow(f, destLock, inStream, stripLevel);
        } catch (Exception e) {
            // An exception without a message is replaced by text. An empty result would otherwise
            // read as success.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                errorMsg = e.getMessage();
            } else {
                errorMsg = "<no details>"; // make otherwise empty exception non empty
            }
        }
        return errorMsg;
    }

    /**
     * unzips a (zipped) workflow stream into a temporary space in the repository. This method must explicitly be
     * unpacked to the <code>commit</code> method as otherwise an unused but not yet removed folder is left in the temp
     * space of the repository. Further, token files are left in the folder that would show up on any server item
     * traversal.
     *
     * @param inStream the input stream as a zip file
     * @param stripLevel the level of stripping from the archive (see the same parameter for all related methods)
     * @return the unzipped content in the temp space.
     */
    public UnzipResult unzipToTempLocation(final ZipInputStream inStream, final int stripLevel) {
        File tmpDir = null;
        try {
            // The directory is created in the repository's temp area. The caller must commit or
            // remove it, or it stays there.
            tmpDir = createTempDir("KNIME_unzipDir");
            unzipDir(inStream, tmpDir, stripLevel);

            // The tree is built from the listing rules of getSubGroupsOrFlows, so workflow
            // internals are not part of it.
            RepoItem content = traverseDir(tmpDir);

            return new UnzipResult(tmpDir, content);
        } catch (Throwable t) {
            // clean up on error - only if we actually created a dir.
            if (tmpDir != null) {
                // Only a directory this call created is removed, and removal runs in the
                // background.
                deleteQuietlyInThread(tmpDir);
            }

            // getMessage may be null here.
            return new UnzipResult(t.getMessage());
        }
    }

    /**
     * Make an {@link RepoItem} tree from all the directories under baseDir
     *
     * @param baseDir the directory to show
     * @return the RepoItem tree for baseDir.
     */
    private RepoItem traverseDir(final File baseDir) {
        RepoItem root = new RepoItem(baseDir, "/", null);
        recTraverseDir(baseDir, root, baseDir, "/");
        return root;
    }

    /**
     * recursively construct an {@link RepoItem} hierarchy for a given RepoItem node itemDir denoting a filesystem
     * directory. Sets the recursively created RepoItems as children of item.
     *
     * @param baseDir the root directory of the {@link RepoItem} tree - used to map paths to files.
     * @param item the {@link RepoItem} for the given dir.
     * @param itemDir the File for the given RepoItem item.
     * @param itemPath the path in the server repository.
     */
    private void recTraverseDir(final File baseDir, final RepoItem item, final File itemDir, final String itemPath) {
        List<String> children = getSubGroupsOrFlows(itemDir);
        // Leaf items never get setChildren called.
        if (children == null || children.size() == 0) {
            return;
        }
        LinkedList<RepoItem> childItems = new LinkedList<RepoItem>();
        for (String child : children) {
            // The root path "/" has length 1 and needs no extra slash. "/" plus "a" gives "/a",
            // then "/a" plus "b" gives "/a/b". The child is resolved below baseDir, not the
            // workflow area.
            String cPath = itemPath.length() == 1 ? itemPath + child : itemPath + "/" + child;
            File cFile = new File(baseDir, cPath);

            RepoItem c = new RepoItem(baseDir, cPath, item);
            c.setWorkflowGroup(cFile.isDirectory() && !containsWorkflowFile(cFile) && !containsTemplateFile(cFile));
            c.setWorkflow(isWorkflowDir(cFile));
            c.setTemplate(isTemplateDir(cFile));
            c.setFile(cFile.isFile());
            childItems.add(c);

            recTraverseDir(baseDir, c, cFile, cPath);
        }
        item.setChildren(childItems);
    }


    /**
     * moves the denoted temporary file to the path <code>destination</code>.
     *
     * @param tmp a temporary file (or dir) within the temp space of the workflow repository
     * @param destination the path where tmp should finally live to.
     * @throws IOException if something goes wrong
     */
    public void commit(final File tmp, final String destination) throws IOException {
        checkName(destination);
        // Only a single file can be committed. FileUtils.moveFile fails if the destination already
        // exists.
        if (!tmp.isFile()) {
            throw new IOException("Invalid temporary file type. "
                    + "Only files can be commited from the temp to the repository"); // FIXME: locstring
        }
        File dest = getFileInWorkflowArea(destination);

        // Missing intermediate groups are created. This fails if an ancestor is a workflow or lies
        // outside the workflow area.
        if (!createWorkflowGroup(dest.getParentFile())) {
            throw new IOException("Intermediate directories could not be created"
                    + " when copying data to " + destination); // FIXME: locstring
        }

        FileUtils.moveFile(tmp, dest); // delegate to FileUtils which copies if rename is not possible.
    }

    /**
     * creates or overrides a workflow file with the content from inStream
     *
     * @param location the directory of the workflow
     * @param locationLock the write lock on the location
     * @param inStream the input stream
     * @param stripLevel the level of stripping (see the same parameter for all related methods)
     * @throws IOException if the repository isn't writable, the zip archive is corrupted, the location lock is not a
     *             write lock or resources can't be freed
     */
    private void saveZipStreamAsWorkflow(final File location, final LockHandle locationLock, final InputStream inStream,
            final int stripLevel) throws IOException {
        // Only the lock type is checked here, not which workflow it locks.
        if (!locationLock.isWriteLock()) {
            throw new IOException("Internal Error. Workflow location must be " // FIXME: locstring
                    + " write-locked.");
        }
        // backup current workflow to host it in case of disaster
        File tmpDir = null;
        // if content is 'empty' (no children or only single backup files, don't backup.
        File[] destContent = location.listFiles();
        try {
            // An empty or unreadable location needs no backup, and the archive is unzipped
            // straight into it.
            if (destContent == null || destContent.length <= 0) {
                // location is empty - directly import workflow into location.
            } else {
                tmpDir = createTempDir("KNIMETmpFlowDir_");
                // The whole location directory is moved into the backup, so location no longer
                // exists afterwards. unzipDir recreates it through the mkdirs calls for each
                // entry's parent.
                moveWorkflow(location, new File(tmpDir, location.getName()));
            }
        } catch (Exception e) {
            // If the backup fails, the partial backup is dropped and the location is deleted. The
            // import then proceeds without any way to restore the old content.
            LOGGER.log(Level.WARNING, "Workflow backup failed.", e);
            // clear backup folder, if backup (potentially) happened
            deleteQuietlyInThread(tmpDir);
            tmpDir = null;
            try {
                // delete workflow
                deleteLockedWorkflow(location, locationLock);
            } catch (Exception ex) {
                // simply stop here - nothing else we can do.
                throw new IOException("Unable to overwrite workflow " + location // FIXME: locstring
                        + ". Deletion failed.");
            }
        }
        try {
            // create zip stream,..
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inStream, BUFF_SIZE));
            // ..unzip stream,..
            unzipDir(zis, location, stripLevel);
            // ..done
        } catch (IOException e) {
            // Only an IOException triggers the restore-or-delete handling.
            String message = "Unable to unzip the input stream.";
            if (tmpDir != null
                    && restoreWorkflow(new File(tmpDir, location.getName()), location, locationLock)) {
                message += " Previous workflow restored.";
            } else {
                // Without a backup, the partly unzipped location is removed.
                FileUtils.deleteQuietly(location);
            }
            throw new IOException(message, e);
        } finally {
            // Runs on success too. After a successful restore the backup child has already been
            // moved out, so only the empty tmpDir is left to delete.
            deleteQuietlyInThread(tmpDir); // cleanup temp files, if any.
        }
    }

    /**
     * Gets the location of the flow execution information file located in the runtime directory next to a flow.
     *
     * @param workflowName the absolute path of the workflow
     * @return the location of the batch ini file
     * @see #getIniFileServer()
     * @see #getIniFileInstallation()
     */
    public File getIniFileLocationWorkflow(final String workflowName) {
        // The runtime layout mirrors the workflow path, e.g. "/g/w" gives
        // runtime/g/w/flow_exec.ini. No containment check is made here.
        return new File(new File(m_runtimeBase, workflowName), "flow_exec.ini");
    }

    /**
     * Gets the location of the batch ini file and verifies the accessibility. If the file can't be used this method
     * returns null.
     *
     * @return the server Batch init File in the KNIME server repository root or null
     */
    public File getIniFileServer() {
        File ini = new File(m_managerRoot, "knime.ini");
        if (ini.isFile() && ini.canRead()) {
            return ini;
        } else {
            return null;
        }
    }

    /**
     * Fetches the default ini file from the (fixed) location of the installation. It Assumes the knime.ini file lies
     * besides the knime executable file to be valid.
     *
     * @return the location of the knime.ini file parallel to the executable or null if the location can't be found.
     */
    public File getIniFileInstallation() {
        String exec = System.getProperty("com.talbetia.server.knime_exe");
        if (exec == null || exec.isEmpty()) {
            return null; // don't check validity.
        }
        File exeFile = new File(exec);

        // The file's existence is not checked. If the property holds a bare file name,
        // getParentFile is null and the result is the relative path "knime.ini".
        return new File(exeFile.getParentFile(), "knime.ini");
    }

    /**
     * Maps the name of a workflow within the server repository to the corresponding file or directory of the workflow.
     * KNIME AP path syntax is assumed.
     *
     * @param name the name of a workflow within the server repository.
     * @return the respective directory, if it points to a valid workflow.
     * @throws IOException if the requested element doesn't denote a workflow.
     * @throws FileNotFoundException if the path doesn't denote any file or workflow
     */
    public File getWorkflowDir(final String name) throws IOException, FileNotFoundException {
        if (name == null) {
            throw new IOException("Can't access file <null>");
        }
        File f = getFileInWorkflowArea(name);
        if (!f.exists()) {
            throw new FileNotFoundException("Requested workflow \"" + f + "\" doesn't exist");
        }
        // A template directory is accepted as well as a workflow.
        if (!isWorkflowDir(f) && !isTemplateDir(f)) {
            throw new FileNotFoundException("Requested location \"" + f + "\" doesn't contain a workflow");
        }
        return f;
    }

    /**
     * Maps the name of a workflow within the server repository to a possibly corresponding runtime dir. KNIME AP path
     * syntax is assumed.
     *
     * @param workflowName a path in the KNIME AP syntax denoting a workflow location.
     * @throws IOException if the requested element doesn't denote a workflow.
     * @throws FileNotFoundException if the path doesn't denote any file or workflow
     * @return the file for the corresponding runtime (doesn't need to exist)
     */
    public File getRuntimeDir(final String workflowName) throws IOException, FileNotFoundException {
        if (workflowName == null) {
            throw new IOException("Can't access file <null>");
        }
        File f = getFileInWorkflowArea(workflowName);
        if (!f.exists()) {
            throw new FileNotFoundException("Requested workflow \"" + f + "\" doesn't exist");
        }
        if (!isWorkflowDir(f) && !isTemplateDir(f)) {
            throw new FileNotFoundException("Requested location \"" + f + "\" doesn't contain a workflow");
        }

        // The workflow must exist, but the returned runtime location need not.
        return new File(m_runtimeBase, workflowName);
    }

    /**
     * Gets the runtime directory for a rmi instance on a certain port.
     *
     * @param user the user of the knime rmi instance
     * @param portIndex the server port to ping (1st service port is 1)
     * @return a repository location for a knime rmi runtime instance for a given port
     * @throws IOException if runtime area can't be initialized.
     */
    public File getRMIRuntimeDir(final String user, final int portIndex) throws IOException {
        // With user "svc" and port index 2 the name is "runtime_knime-rmi_svc-2". With a null user
        // it is "runtime_knime-rmi-2".
        StringBuilder folderName = new StringBuilder("runtime_knime-rmi");
        if (user != null) {
            folderName.append('_').append(user);
        }
        folderName.append('-').append(portIndex);
        File file = new File(m_runtimeBase, folderName.toString());
        // The result of mkdirs is not checked, so nothing is thrown despite the declared
        // IOException.
        file.mkdirs();
        return file;
    }

    /**
     * Maps the name of a file within the server repository to the corresponding file on the file system. KNIME AP path
     * syntax is assumed.(It doesn't check, if the file exists.)
     *
     * @param name a file in the repository
     * @return the corresponding file on the file system.
     */
    public File getFileInWorkflowArea(final String name) {
        File f = new File(m_workflowBase, name);
        // Every name-based access to the workflow area goes through this check. A name that leaves
        // the area raises an unchecked IllegalArgumentException, not an IOException, even in
        // methods that declare only IOException.
        if (!isInside(m_workflowBase, f)) {
            throw new IllegalArgumentException("Path '" + name + "' points outside of the workflow area");
        }
        return f;
    }

    /**
     * Checks whether the normalized location of a file lies within (or at) the given base directory.
     *
     * @param base the base directory
     * @param f the file to check
     * @return <code>true</code> if f is base or located below base
     */
    private static boolean isInside(final File base, final File f) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements after normalize has removed "." and "..".
        // So "workflows2" is not inside "workflows", and "a/../../x" is rejected. Symbolic links
        // are not resolved here.
        return f.toPath().toAbsolutePath().normalize().startsWith(basePath);
    }

    /**
     * Deletes a data file (non-workflow file) from the server repository.
     *
     * @param name a file in the repository
     * @return <code>true</code> if the file has successfully been deleted
     * @throws IOException if name is no file
     */
    public boolean deleteDataFile(final String name) throws IOException {
        File f = getFileInWorkflowArea(name);
        // Meta-info and project files are refused, like any directory.
        if (!isDataFile(f)) {
            throw new IOException("Denoted file is not a data file (" + name + ")"); // FIXME: locstring
        }
        return f.delete();
    }

    /**
     * Deletes a workflow from the repository. Also removes a possibly existing run-time data from the runtime area.
     *
     * @param workflowDir a workflow dir in the repository (the path must be in KNIME AP syntax and from the root of the
     *            repository.)
     * @return <code>true</code> if the workflow content has been deleted, <code>false</code> if it denoted a valid
     *         workflow but couldn't fully be deleted
     * @throws IOException if the file doesn't denote a workflow or if something goes wrong with deletion of the
     *             workflow.
     */
    public boolean deleteWorkflow(final String workflowDir) throws IOException {
        return deleteLockedWorkflow(workflowDir, null);
    }


    /**
     * Deletes a workflow from the repository. Also removes a possibly existing run-time data from the runtime area.
     *
     * @param workflowDir a workflow dir in the repository (the path must be in KNIME AP syntax and from the root of the
     *            repository.)
     * @param writeLock the write lock on the workflow - can be <code>null</code>, the lock must then be acquired by
     *            this method.
     * @return <code>true</code> if the workflow content has been deleted, <code>false</code> if it denoted a valid
     *         workflow but couldn't fully be deleted.
     * @throws IOException if the argument doesn't denote a workflow (and exists), deletion of the workflow fails,
     *             deletion of the write-lock fails, if the given lock is not a write lock for the workflow denoted by
     *             <code>workflowDir</code>
     */
    public boolean deleteLockedWorkflow(final String workflowDir, final LockHandle writeLock)
            throws IOException {
        if (workflowDir == null) {
            throw new IOException("Can't access workflow dir <null>");
        }
        File f = getFileInWorkflowArea(workflowDir);

        // A missing workflow counts as deleted. An existing non-workflow gives false without an
        // exception.
        if (!f.exists()) {
            return true;
        }
        if (!isWorkflowDir(f) && !isTemplateDir(f)) {
            return false;
        }

        LockHandle lock = writeLock;
        // A lock passed in must be a write lock for this name, and it stays with the caller. Only
        // a lock taken here is released in the finally block.
        if (lock == null) {
            lock = writeLock(workflowDir);
            if (lock == null) {
                // workflow is in use - don't delete it.
                throw new IOException("Can't delete '" + workflowDir + "'. It is currently in use.");
            }
        } else if (!isWriteLockFor(workflowDir, lock)) {
            throw new IOException("Provided lock is not a lock for '" + workflowDir + "'.");
        }
        try {
            boolean success = true;
            // The runtime location must be resolved before the workflow is deleted. getRuntimeDir
            // throws once the workflow directory no longer exists or no longer holds a workflow.
            File runtimeDir = getRuntimeDir(workflowDir);
            success &= deleteRecursively(f);
            if (runtimeDir.exists()) {
                success &= deleteRecursively(runtimeDir);
            }
            return success;
        } catch (Exception e) {
            // The original exception is not attached, and deletion may have stopped midway.
            throw new IOException("I/O error while deleting workflow." //FIXME: locstring
                    + " Might be partially deleted!");
        } finally {
            if (writeLock == null) {
                // only release, if the lock has been internally acquired.
                FileLock.releaseLock(lock);
            }
        }

    }

    private void moveWorkflow(final File workflowDir, final File destDir) throws IOException {
        FileUtils.moveDirectory(workflowDir, destDir);
    }

    private void deleteLockedWorkflow(final File dir, final LockHandle lock) throws IOException {
        // Only the lock type is checked, not which directory it locks.
        if (lock.isWriteLock()) {
            FileUtils.deleteDirectory(dir);
        } else {
            throw new IOException("Deleting workflow dir " + dir.getName() + " failed - not locked."); // FIXME: locstring
        }
    }

    /**
     * copy the content of a temporary backup dir to where the original workflow had lived.
     *
     * @param tmpDir the dir, where the original workflow has been backed up
     * @param dest the destination, where the old workflow content should be restored
     * @param destLock the write lock for the flow at dest
     * @return <code>true</code> if the restore has been successful.
     */
    private boolean restoreWorkflow(final File tmpDir, final File dest, final LockHandle destLock) {
        if (dest == null || tmpDir == null || !tmpDir.exists()) {
            return false;
        }
        // FileUtils.moveToDirectory keeps the source's own name. The backup must carry the
        // destination's name, or the restored directory would end up beside dest instead of
        // replacing it.
        if (!tmpDir.getName().equalsIgnoreCase(dest.getName())) {
            LOGGER.log(Level.SEVERE, "Internal error: Temporary backup dir is called differently than the" // FIXME: LocString
                    + " restore location");
            return false;
        }
        try {
            // dest is removed first because the move cannot target an existing directory.
            // FileUtils.deleteDirectory returns quietly when dest does not exist.
            deleteLockedWorkflow(dest, destLock);
            FileUtils.moveToDirectory(tmpDir, dest.getParentFile(), false);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException in restore workflow: " + e.getMessage(), e); // FIXME: LocString
            return false;
        }
        return true;
    }

    /**
     * Gets the location in the temp area where a workflow is backed up. This method doesn't care about locking.
     *
     * @param workflow the (internal) name of the workflow to backup
     * @return a temp location in the repository, where the workflow currently lives to.
     */
    private File getTempDir(final String workflow) {
        return new File(m_tempBase, workflow);
    }


    /**
     * Creates a new temp dir in the default temp dir.
     *
     * @param prefix prefix of the directory name
     * @return the free available new temp dir
     * @throws IOException if the directory can't be created
     */
    private File createTempDir(final String prefix) throws IOException {

        int i = 0;
        File tempDir;
        do {
            // The name is prefix, then the current milliseconds, then a counter, e.g.
            // "KNIMETmpFlowDir_<millis>0". The counter guarantees a new candidate in every round.
            tempDir = new File(m_tempBase, prefix + System.currentTimeMillis() + (i++));
        } while (tempDir.exists());
        // Between the exists check and mkdirs another caller may take the name. mkdirs then fails,
        // and an IOException is thrown.
        if (!tempDir.mkdirs()) {
            throw new IOException("Cannot create temporary directory '" + tempDir.getCanonicalPath() + "'."); // FIXME:locstring
        }
        return tempDir;
    }

    /**
     * Creates a new temp dir in the specified sub temp dir.
     *
     * @param subDir name of sub temp dir
     * @param prefix prefix of the directory name
     * @param flowID a unique ID for further identification
     * @return the free available new temp dir
     * @throws IOException if the directory can't be created
     */
    public File createTempDir2(final String subDir, final String prefix, final UUID flowID) throws IOException {

        File tempBase = new File(m_tempBase, subDir);
        // The result is not checked. A missing sub-directory only shows up when tempDir.mkdirs
        // fails.
        tempBase.mkdirs();
        int i = 0;
        File tempDir;
        String name;
        String namePrototype;

        // The flow ID is appended only if the prefix does not contain it already: "job" with ID X
        // gives "job_X".
        if (prefix.contains(flowID.toString())) {
            namePrototype = prefix;
        } else {
            namePrototype = prefix + "_" + flowID;
        }

        name = namePrototype;

        // If the name is taken, suffixed variants are tried until a free one is found.
        while ((tempDir = new File(tempBase, name)).exists()) {
            name = namePrototype + "_" + i;
            i++;
        }
        if (!tempDir.mkdirs()) {
            throw new IOException("Cannot create temporary directory '" + tempDir.getCanonicalPath() + "'."); // FIXME:locstring
        }
        return tempDir;

    }


    /**
     * Creates a temp file in the default temp dir. The file is actually generated, the parent dir doesn't accept other
     * files (yet).
     *
     * @param prefix a prefix for the temp file
     * @return the temp file. Actually created as a file on the underlying filesystem
     * @throws IOException if the temp file can't be created as file
     */
    public File createTempFile(final String prefix) throws IOException {

        int i = 0;
        File t;
        boolean created = false;
        do {
            t = new File(m_tempBase, prefix + System.currentTimeMillis() + (i++));
            // createNewFile is atomic. It returns false for a name that is already taken, and it
            // throws if the temp area is missing.
            created = t.createNewFile();
        } while (i <= 200 && !created);
        // Gives up after 201 attempts, with counter values 0 to 200.
        if (!created) {
            throw new IOException("Cannot create temporary file '" + t.getAbsolutePath() + "'."); // FIXME: locstring
        }
        return t;
    }

    private static void deleteQuietlyInThread(final File dir) {
        // Fire-and-forget. The directory may still exist when this returns, and errors are
        // swallowed. Null is ignored.
        if (dir != null) {
            // clear temp folder (might, but shouldn't waste performance.)
            new Thread(new Runnable() {

                /** {@inheritDoc} */
                @Override
                public void run() {
                    FileUtils.deleteQuietly(dir);
                }
            }).start();
        }
    }

    /**
     * Deletes a workflow group from the repository. Also removes all workflows referenced by this group or parts of
     * metaworkflows in it.
     *
     * @param workgroupDir a workflow group dir in the repository (the path must be in KNIME AP syntax and from the root
     *            of the repository.)
     * @return <code>true</code> if the workgroup content has been deleted, <code>false</code> if it denoted a valid
     *         workflow but couldn't fully be deleted
     * @throws IOException if the file doesn't denote a workflow, deleting the group or one of the flows (locking, etc)
     *             fails
     */
    public boolean deleteWorkflowGroup(final String workgroupDir) throws IOException {
        if (workgroupDir == null) {
            throw new IOException("Can't access workflow group <null>");
        }
        File f = getFileInWorkflowArea(workgroupDir);

        if (!isWorkflowGroupDir(f)) {
            return false;
        }

        List<LockHandle> wfLocks = new LinkedList<LockHandle>();

        // Every contained workflow and template must be write-locked before anything is deleted.
        if (!acquireWorkflowLocks(f, wfLocks)) {
            releaseAllLocks(wfLocks); // release partially acquired locks.
            throw new IOException("Workflow group contains"
                    + " flows currently in use or marked unmodifiable."); // FIXME: locstring
        }
        try {
            // delete content:
            File runtimeF = new File(m_runtimeBase, workgroupDir);
            // The runtime part is deleted first, and its result is ignored. Only the workflow area
            // decides the return value.
            if (runtimeF.exists()) {
                // ignore transient deletion success: The group is then in a
                // purely 'abstract' state.
                deleteRecursively(runtimeF);
            }

            return deleteRecursively(f);
        } finally {
            releaseAllLocks(wfLocks);
        }
    }

    /**
     * Renames or moves destination workflows or workflow groups in the workflow area of the server repository.
     *
     * @param workgroupDirSrc the origin workgroup directory
     * @param workgroupDirDest the relativized destination workgroup directory
     * @return <code>true</code> if everything went fine
     * @throws IOException if something goes wrong to prevent from renaming/moving.
     */
    public boolean renameWorkflowGroup(final String workgroupDirSrc, final String workgroupDirDest)
            throws IOException {
        if (workgroupDirSrc == null) {
            throw new IOException("Can't move workflow group <null>");
        }
        if (workgroupDirDest == null) {
            throw new IOException("Can't move to workflow group <null>");
        }
        checkName(workgroupDirDest); // throws IOException if invalid name.
        File src = getFileInWorkflowArea(workgroupDirSrc);
        File dest = getFileInWorkflowArea(workgroupDirDest);

        // The type is checked before any lock is taken.
        if (!isWorkflowGroupDir(src)) {
            throw new IOException("Only workflow groups can be renamed here.");
        }
        /* aquire locks on locations in the destination and subfolders to
         * disallow other processes to do/execute during rename. */
        List<LockHandle> sourceLocks = new LinkedList<LockHandle>();

        if (!acquireWorkflowLocks(src, sourceLocks)) {
            releaseAllLocks(sourceLocks); // release partially acquired locks.
            throw new IOException("Workflow group contains"
                    + " flows currently in use or marked unmodifiable."); // FIXME: locstring
        }
        List<LockHandle> destLocks = new LinkedList<LockHandle>();

        // Destination locks are taken only after all source locks are held.
        if (!acquireDestinationLocks(src, dest, destLocks)) {
            // there must not be any destination locks, because we know that
            // all source locks are obtained.
            releaseAllLocks(sourceLocks);
            releaseAllLocks(destLocks);
            throw new IOException("Unable to lock destination for writing.");
        }

        RestoreHandle restoreHdl = null;
        // Locks the destination group name itself, in addition to the workflows below it. The
        // existence check and clear-out happen after locking.
        LockHandle destLock = writeLock(workgroupDirDest); //must not be null.
        if (existsInWorkflowArea(workgroupDirDest)) {
            if (destLock == null) {
                releaseAllLocks(sourceLocks);
                releaseAllLocks(destLocks);
                throw new IOException("Unable to lock destination for writing.");
            }
            // remove destination if it exists
            try {
                restoreHdl = clearoutWorkflow(workgroupDirDest, destLock);
            } catch (IOException e) {
                releaseLock(destLock);
                releaseAllLocks(sourceLocks);
                releaseAllLocks(destLocks);
                throw e;
            }
        }

        // The source and destination locks are released before the exception is thrown.
        if (!createWorkflowGroup(dest.getParentFile())) {
            releaseLock(destLock);
            releaseAllLocks(sourceLocks);
            releaseAllLocks(destLocks);
            throw new IOException("Unable to create destination '" + workgroupDirDest + "'.");
        }
        try {

            // FileUtils.moveDirectory fails if dest exists, which is why an existing destination
            // was cleared out above.
            FileUtils.moveDirectory(src, dest);
        } catch (IOException ioe) {
            // group could not be moved for some reason.
            if (restoreHdl != null) {
                // restore destination location if it existed before.
                try {
                    LOGGER.log(Level.INFO, "Restoring original content of \"" + workgroupDirDest + "\"."); // FIXME LocString
                    restoreWorkflow(restoreHdl);
                } catch (IOException e1) {
                    // problem cannot be solved in method.
                    LOGGER.log(Level.WARNING, "Unable to restore workflow group \"" + workgroupDirDest
                            + "\"" + " after failed overwrite", e1);
                }
            }
            return false;
        } finally {
            // The backup is discarded on every exit. After a restore it was already consumed, so
            // clearBackup has nothing left to delete.
            releaseLock(destLock);
            releaseAllLocks(sourceLocks);
            releaseAllLocks(destLocks);
            if (restoreHdl != null) {
                clearBackup(restoreHdl);
            }
        }
        return true;
    }

    /**
     * Renames or moves destination workflow or files locations in the workflow area of the server repository.
     *
     * @param workflowDirSrc the origin workflow directory
     * @param workflowDirDest the relativized destination workflow directory
     * @return <code>true</code> if everything went fine
     * @throws IOException if something goes wrong to prevent from renaming/moving.
     */
    public boolean renameWorkflow(final String workflowDirSrc, final String workflowDirDest) throws IOException {
        if (workflowDirSrc == null) {
            throw new IOException("Can't move workflow <null>");
        }
        if (workflowDirDest == null) {
            throw new IOException("Can't move to workflow <null>");
        }
        checkName(workflowDirDest);

        File src = getFileInWorkflowArea(workflowDirSrc);
        File dest = getFileInWorkflowArea(workflowDirDest);

        // Data files can be moved here as well.
        if (!(isWorkflowDir(src) || isTemplateDir(src) || isDataFile(src))) {
            throw new IOException("Only workflows, templates and files can be" + " renamed/moved here."); // FIXME locstring
        }

        // The source lock is mandatory. A missing destination lock is only an error if the
        // destination exists or cannot be locked at all.
        LockHandle srcLock = writeLock(workflowDirSrc);
        if (srcLock == null) {
            throw new IOException("Unable to rename/move workflow, it is currently in use.");// FIXME locstring
        }
        LockHandle destLock = writeLock(workflowDirDest);

        RestoreHandle restoreHdl = null;
        // The source lock is taken before the destination lock. Every early exit below releases
        // what was taken so far.
        if (existsInWorkflowArea(workflowDirDest)) {
            if (destLock == null) {
                FileLock.releaseLock(srcLock);
                throw new IOException("Rename target exists but cannot be locked."); // FIXME locstring
            }
            // remove destination if it exists
            try {
                restoreHdl = clearoutWorkflow(workflowDirDest, destLock);
            } catch (IOException e) {
                FileLock.releaseLock(srcLock);
                FileLock.releaseLock(destLock);
                throw e;
            }
        }
        if (destLock == null) {
            FileLock.releaseLock(srcLock);
            throw new IOException("Unable to lock move-destination for writing.");
        }
        if (!createWorkflowGroup(dest.getParentFile())) {
            FileLock.releaseLock(srcLock);
            FileLock.releaseLock(destLock);
            throw new IOException("Unable create move-destination");
        }

        try {
            // src may also be a data file. A failed File.renameTo leads to restoring the destination.
            if (!src.renameTo(dest)) {
                throw new IOException("Unable to move \"" + src + "\" to \"" + workflowDirDest + "\".");
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while moving flow \"" + src + "\" to \"" + workflowDirDest + "\".", e);
            if (restoreHdl != null) {
                // restore destination location if it existed before.
                try {
                    LOGGER.log(Level.INFO, "Restoring original content of \"" + workflowDirDest + "\"."); // FIXME LocString
                    restoreWorkflow(restoreHdl);
                } catch (IOException e1) {
                    // problem cannot be solved in method.
                    LOGGER.log(Level.WARNING, "Unable to restore workflow \"" + workflowDirDest + "\""
                            + " after failed overwrite", e1);
                }
            }
            return false;
        } finally {
            FileLock.releaseLock(srcLock);
            FileLock.releaseLock(destLock);
            if (restoreHdl != null) {
                clearBackup(restoreHdl);
            }
        }
    }

    /**
     * Copies destination workflow name to a new location in the workflow area of the server repository. Copying from
     * src to dest location is only possible if a read lock to the source or a write lock to the source or destination
     * is already acquired. If the source location is read locked by this manager the read-lock will be released after
     * copying. Otherwise the read lock is assumed to be managed from the outside. The same applies to the case of an
     * acquired write lock. If no write lock has been passed to the method but the destination could be locked
     * internally the lock will be released after the copy operation has finished.
     *
     * @param workflowDirSrc the origin workflow directory
     * @param srcReadLock a handle of an already acquired read lock on the src file (so potentially to the lock of the
     *            parent); <code>null</code> to acquire a read lock internally
     * @param workflowDirDest the relativized destination workflow directory
     * @return <code>true</code> if everything went fine
     * @throws IOException if something goes wrong before the flow can be copied.
     */
    public boolean copyLockedWorkflow(final String workflowDirSrc, final LockHandle srcReadLock,
            final String workflowDirDest) throws IOException {
        return copyLockedWorkflow(workflowDirSrc, srcReadLock, workflowDirDest, null);
    }

    /**
     * Copies destination workflow name to a new location in the workflow area of the server repository. Copying from
     * src to dest location is only possible if a read lock to the source or a write lock to the source or destination
     * is already acquired. If the source location is read locked by this manager the read-lock will be released after
     * copying. Otherwise the read lock is assumed to be managed from the outside. The same applies to the case of an
     * acquired write lock. If no write lock has been passed to the method but the destination could be locked
     * internally the lock will be released after the copy operation has finished.
     *
     * @param workflowDirSrc the origin workflow directory
     * @param srcReadLock a handle of an already acquired read lock on the src file (so potentially to the lock of the
     *            parent); <code>null</code> to acquire a read lock internally
     * @param workflowDirDest the relativized destination workflow directory
     * @param destWriteLock a handle to an already acquired write lock on the destination; <code>null</code> to acquire
     *            a write lock if necessary
     * @return <code>true</code> if everything went fine
     * @throws IOException if something goes wrong before the flow can be copied.
     */
    public boolean copyLockedWorkflow(final String workflowDirSrc, final LockHandle srcReadLock,
            final String workflowDirDest, final LockHandle destWriteLock) throws IOException {
        if (workflowDirSrc == null) {
            throw new IOException("Can't copy workflow <null>");
        }
        if (workflowDirDest == null) {
            throw new IOException("Can't copy to workflow <null>");
        }
        checkName(workflowDirDest);

        File src = getFileInWorkflowArea(workflowDirSrc);
        File dest = getFileInWorkflowArea(workflowDirDest);

        if (!(isWorkflowDir(src) || isTemplateDir(src))) {
            throw new IOException("Only workflows and templates can be copied here.");
        }
        // simple and special copy: can only copy to not-existing targets.
        if (existsInWorkflowArea(workflowDirDest)) {
            throw new IOException("Copy target exists; can only copy to not existing targets.");
        }

        // A lock passed in belongs to the caller and is never released here. Only locks acquired
        // in this method are released, on every exit path.
        LockHandle srcLock = srcReadLock;
        if (srcLock == null) {
            // if we get the read lock, we also must release it afterwards.
            srcLock = readLock(workflowDirSrc);
            if (srcLock == null) {
                throw new IOException("Unable to copy workflow, it is currently"
                        + " in use (can't aquire read lock).");
            }
        } else if (!isWriteLockFor(workflowDirSrc, srcLock) && !isReadLockFor(workflowDirSrc, srcLock)) {
            throw new IOException("Provided lock is not a lock for '" + workflowDirSrc + "'.");
        }
        LockHandle destLock = destWriteLock;
        if (destLock == null) {
            // if we get the write lock, we also must release it afterwards.
            destLock = writeLock(workflowDirDest);

            if (destLock == null) {
                // unlock workflow read lock
                if (srcReadLock == null) {
                    FileLock.releaseLock(srcLock);
                }
                throw new IOException("Unable to lock copy-destination for writing.");
            }
        } else if (!isWriteLockFor(workflowDirDest, destLock)) {
            if (srcReadLock == null) {
                FileLock.releaseLock(srcLock);
            }
            throw new IOException("Provided lock is not a write lock for '" + workflowDirDest + "'.");
        }
        if (!createWorkflowGroup(dest.getParentFile())) {
            // we got both locks locally, so we also have to deal with
            // the corresponding releasing in this method.
            if (srcReadLock == null) {
                FileLock.releaseLock(srcLock);
            }
            if (destWriteLock == null) {
                FileLock.releaseLock(destLock);
            }
            throw new IOException("Unable create copy-destination");
        }
        try {
            // FileUtils.copyDirectory creates dest itself. Success is judged by dest being a
            // directory afterwards.
            FileUtils.copyDirectory(src, dest);
            return dest.isDirectory();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while copying " + workflowDirSrc + " " + "to " + workflowDirDest, e);
            return false;
        } finally {
            if (srcReadLock == null) {
                // we got this lock here, so we also have to release it.
                FileLock.releaseLock(srcLock);
            }
            if (destWriteLock == null) {
                FileLock.releaseLock(destLock);
            }
        }

    }

    /**
     * Copies or moves a data file (no flow file) to a new destination. The operation will only be executed locally
     * without any locking.
     *
     * @param src the source file
     * @param dest the destination file
     * @param move - copy or move
     * @throws IOException on failure
     */
    public void copyOrMoveFile(final String src, final String dest, final boolean move) throws IOException {

        // No lock is taken for either operation.
        String cmd = move ? "move" : "copy";

        checkName(dest);
        File srcFile = getFileInWorkflowArea(src);
        File destFile = getFileInWorkflowArea(dest);

        if (!isDataFile(srcFile)) {
            throw new IOException("Simple " + cmd + " supports only data files. (" + src + " is not a file.)");
        }
        // An existing destination must be a data file too. FileUtils.copyFile overwrites it, while
        // FileUtils.moveFile throws when the destination already exists.
        if (existsInWorkflowArea(dest) && !isDataFile(destFile)) {
            throw new IOException("Simple " + cmd + " supports only data files. (" + dest
                    + " exists but is not a file.)");
        }
        if (!createWorkflowGroup(destFile.getParentFile())) {
            throw new IOException("Unable to create intermediate directories " + "while performing " + cmd + " to "
                    + dest);
        }
        if (move) {
            FileUtils.moveFile(srcFile, destFile);
        } else {
            FileUtils.copyFile(srcFile, destFile);
        }

    }


    /**
     * Retrieves the state of a node, workflow or a meta node in form of a string.
     *
     * @param name of the node, workflow or meta node
     * @return state of the node or the metanode - null if state can't be retrieved.
     */
    public String getState(final String name) {
        BufferedReader fr = null;
        LockHandle lock = null;
        try {
            // The node and workflow branches never both apply. isNodeDir requires the absence of
            // workflow.knime and isWorkflowDir its presence. A node is read under the read lock of
            // its enclosing workflow, a workflow under its own. Any other item yields null.
            if (isNodeDir(name)) {
                lock = readLockParent(name);

                if (lock == null) {
                    return null;
                } else {
                    File nodeXML = new File(getFileInWorkflowArea(name), "settings.xml");
                    // FileReader decodes with the platform default charset.
                    fr = new BufferedReader(new FileReader(nodeXML));
                }
            }
            if (isWorkflowDir(name)) {
                lock = readLock(name);
                if (lock == null) {
                    return null;
                } else {
                    File nodeXML = new File(getFileInWorkflowArea(name), "workflow.knime");
                    fr = new BufferedReader(new FileReader(nodeXML));
                }
            }
            if (fr != null) {
                String line;
                while ((line = fr.readLine()) != null) {
                    // The state entry must start the line exactly, so indentation or a different
                    // attribute order makes the value unreadable. The value runs to the last quote
                    // on the line. For <entry key="state" type="xstring" value="EXECUTED"/> that
                    // is "EXECUTED".
                    if (line.startsWith(STATE_LINE)) {
                        return line.substring(STATE_LINE.length(), line.lastIndexOf('"'));
                    }
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (lock != null) {
                FileLock.releaseLock(lock);
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) { /* ignore exceptions on close. */
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the message of a node, workflow or a meta node in form of a string (purpose for internal warnings,
     * error or higher state text).
     *
     * @param name of the node, workflow or meta node
     * @return message of the node or the metanode.
     */
    public String getMessage(final String name) {
        BufferedReader fr = null;
        LockHandle lock = null;
        try {
            if (isNodeDir(name)) {
                lock = readLockParent(name);
                if (lock == null) {
                    return null;
                } else {
                    File nodeXML = new File(getFileInWorkflowArea(name), "settings.xml"); // FIXME: nodexml or settings xml
                    fr = new BufferedReader(new FileReader(nodeXML));
                }
            }
            if (isWorkflowDir(name)) {
                lock = readLock(name);
                if (lock == null) {
                    return null;
                } else {
                    File nodeXML = new File(getFileInWorkflowArea(name), "workflow.knime");
                    fr = new BufferedReader(new FileReader(nodeXML));
                }
            }
            // get message string
            if (fr != null) {
                String line;
                boolean inSideMsgConfig = false;
                while ((line = fr.readLine()) != null) {
                    if (!inSideMsgConfig) {
                        // Only a line exactly equal to MSG_CONFIG_LINE opens the search, and the
                        // flag never resets. The first message entry anywhere after that line is
                        // returned.
                        inSideMsgConfig = line.equals(MSG_CONFIG_LINE);
                        continue;
                    }
                    // Same extraction rule as getState: prefix at line start, value up to the last
                    // quote.
                    if (line.startsWith(MSG_LINE)) {
                        return line.substring(MSG_LINE.length(), line.lastIndexOf('"'));
                    }
                }
            }
        } catch (Throwable t) { // addresses java.lang.Error
            return null;
        } finally {
            if (lock != null) {
                FileLock.releaseLock(lock);
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) { /* ignore exceptions on close. */
                }
            }
        }
        return null;
    }

    /**
     * Aquires write locks on all children workflows (and templates) or subgroups if locks can be acquired for all of
     * them. On fail all locks that have already been acquired are released.
     *
     * @param workflowGroup a workflow group from the repository.
     * @param lockedWorkflows a list for putting all locks on. All locks will be acquired on the workflows contained in
     *            parameter workflowGroup.
     * @return <code>true</code> if all locks can be acquired.
     */
    private boolean acquireWorkflowLocks(final File workflowGroup, final List<LockHandle> lockedWorkflows) {
        File[] ls = workflowGroup.listFiles();
        if (ls == null) {
            return false;
        }

        for (File f : ls) {
            if (isWorkflowDir(f) || isTemplateDir(f)) {
                String workflowName;
                try {
                    workflowName = getWorkflowNameFrom(f);
                } catch (IOException e) {
                    // On any failure the locks taken so far stay in lockedWorkflows. Callers must
                    // release them, as deleteWorkflowGroup and renameWorkflowGroup do.
                    return false;
                }
                LockHandle lock = writeLock(workflowName);
                if (lock == null) {
                    return false;
                }
                lockedWorkflows.add(lock);
            } else if (f.isDirectory()) {
                // Plain subdirectories are searched recursively. Workflows and templates are
                // locked as a whole and not descended into. An unreadable directory fails the
                // whole acquisition.
                if (!acquireWorkflowLocks(f, lockedWorkflows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Aquires write locks on all workflows (templates) or their subgroups in the destinationGroup location if locks can
     * be acquired for all of them. If the lock is acquired for the workflow group but no lock can be acquired for a zll
     * children locks in the locking process of this method are released.
     *
     * @param workflowGroup a workflow group from the repository.
     * @param destinationGroup the directory where the children of workflowGroup should be moved/renamed to.
     * @param lockedDirs a list for putting all locks on. All locks will be acquired on the workflows contained in
     *            parameter workflowGroup.
     * @return <code>true</code> if all destLocks are acquired.
     */
    private boolean acquireDestinationLocks(final File workflowGroup, final File destinationGroup,
            final List<LockHandle> lockedDirs) {
        File[] srcLs = workflowGroup.listFiles();
        if (srcLs == null) {
            return false;
        }

        for (File f : srcLs) {
            // The destination tree mirrors the source, so each lock is taken on the name the
            // workflow will have after the move. getLockDir creates lock directories even for
            // destinations that do not exist yet.
            File dest = new File(destinationGroup, f.getName());
            if (isWorkflowDir(f) || isTemplateDir(f)) {
                String destWFName;
                try {
                    destWFName = getWorkflowNameFrom(dest);
                } catch (IOException e) {
                    return false;
                }
                // Locks already taken stay in lockedDirs on failure. The caller releases them.
                LockHandle lock = writeLock(destWFName);
                if (lock == null) {
                    return false;
                }
                lockedDirs.add(lock);
            } else if (f.isDirectory()) {
                if (!acquireDestinationLocks(f, dest, lockedDirs)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Release all destLocks in the destLocks list.
     *
     * @param locks all locks that should be released
     */
    private void releaseAllLocks(final List<LockHandle> locks) {
        for (LockHandle lock : locks) {
            FileLock.releaseLock(lock);
        }
    }

    /**
     * Recursively removes the denoted dir and all its contents.
     *
     * @param dir a not <code>null</code> directory
     * @return <code>true</code> if everything could be removed. <code>false</code> if only some or no file could be
     *         removed
     */
    public static boolean deleteRecursively(final File dir) {
        File candir;
        try {
            // Canonicalizing first resolves the actual target of dir.
            candir = dir.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        boolean IS_WINDOWS = (System.getProperty("os.name").startsWith("Windows"));
        // Outside of Windows, a dir whose canonical name differs (e.g. a symbolic link) is only deleted itself,
        // its target content is not touched.
        if (IS_WINDOWS || candir.getName().equals(dir.getName())) {
            File[] files = candir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // Files and empty directories go with a single delete. A non-empty directory
                    // fails that delete and is emptied recursively. The parent's final delete
                    // decides the result.
                    boolean deleted = file.delete();
                    if (!deleted && file.isDirectory()) {
                        deleteRecursively(file);
                    }
                }
            }

            // Only the outcome of deleting dir itself is reported. Failures deeper down show up as
            // this delete failing.
            return dir.delete();
        }
        return dir.delete();

    }

    /**
     * Utility method for saving a directory in a zip file.
     *
     * @param zipFile the file where to save the directory contents
     * @param rootDir the directory to save
     * @param compressionLevel the compression level used by {@link Deflater}
     * @param exclude A list of paths relative to rootDir that should be excluded from packing. The separator must be
     *            '/'. <code>null</code> means that no content is to be excluded.
     * @return <code>true</code> if the operation succeeded, <code>false</code> if some error occurred
     * @throws IOException if the target zip file can't be created
     * @see Deflater#setLevel(int)
     */
    public static boolean zipDir(final File zipFile, final File rootDir, final int compressionLevel,
            final List<String> exclude) throws IOException {
        return zipDir(new FileOutputStream(zipFile), rootDir, compressionLevel, exclude);
    }

    /**
     * Utility method for saving a directory as a zip file into a stream
     *
     * @param outStream the output stream to save the directory contents
     * @param rootDir the directory to save
     * @param compressionLevel the compression level used by {@link Deflater}
     * @param exclude A list of paths relative to rootDir that should be excluded from packing. The separator must be
     *            '/'. <code>null</code> means that no content is to be excluded.
     * @return <code>true</code> if the operation succeeded, <code>false</code> if some error occurred
     * @throws IOException if the target zip file can't be created
     * @see Deflater#setLevel(int)
     */
    public static boolean zipDir(final OutputStream outStream, final File rootDir, final int compressionLevel,
            final List<String> exclude) throws IOException {

        // Closing zout at the end also closes outStream, including the FileOutputStream opened by
        // the File variant.
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(outStream, BUFF_SIZE));
        zout.setLevel(compressionLevel);
        // Checked after the output stream is wrapped. An invalid root leaves outStream open.
        if (!rootDir.isDirectory()) {
            throw new IllegalArgumentException("The given root directory '" + rootDir.getAbsolutePath()
                    + "' is not a directory.");
        }
        List<File> excl = new LinkedList<File>();
        if (exclude != null) {
            for (String e : exclude) {
                // Backslashes are turned into '/'. File then normalizes the separator, so "a\b"
                // and "a/b" name the same exclusion.
                String exclName = e.replace('\\', '/');
                excl.add(new File(rootDir, exclName));
            }
        }
        try {
            boolean complete = true;
            Stack<File> dirs = new Stack<File>();
            String rootName = rootDir.getName().replace('\\', '/');
            // Every entry is prefixed with the root directory's name. An importer needs stripLevel 1
            // to drop that first element.
            zout.putNextEntry(new ZipEntry(rootName + "/")); // add root dir.
            zout.closeEntry();
            dirs.push(rootDir);
            byte[] buf = new byte[BUFF_SIZE];

            // get already slash terminated canonical root path.
            int rootEndIdx = rootDir.getCanonicalPath().length() + 1;

            while (!dirs.isEmpty()) {
                InputStream in = null;
                File d = dirs.pop();
                File[] ls = d.listFiles();
                // An unreadable directory is skipped. The archive still gets written, but the result
                // turns false.
                if (ls == null) {
                    // directory can't be read - skip.
                    complete = false;
                    continue;
                }
                for (File f : ls) {
                    // Exclusions are matched by File equality, which compares path strings, not
                    // canonical files. An excluded directory is never pushed, so its whole subtree is
                    // skipped.
                    if (excl.contains(f)) {
                        continue;
                    }
                    // The canonical root path plus one character skips the separator. For a root
                    // "/r/w" (length 4) the index is 5, so "/r/w/a/b.xml" becomes "a/b.xml" and is
                    // stored as entry "w/a/b.xml".
                    String fName = f.getCanonicalPath().substring(rootEndIdx).replace('\\', '/');
                    String entryName = rootName + "/" + fName; // zip entries always use '/'
                    if (f.isFile()) {
                        try {
                            in = new BufferedInputStream(new FileInputStream(f), BUFF_SIZE);

                            zout.putNextEntry(new ZipEntry(entryName));
                            int read;
                            while ((read = in.read(buf)) >= 0) {
                                zout.write(buf, 0, read);
                            }
                        } catch (Exception e) {
                            // The failed file is skipped, packing continues, and false is returned at
                            // the end.
                            complete = false; // can't zip all files
                        } finally {
                            zout.closeEntry();
                            if (in != null) {
                                in.close();
                            }
                        }
                    } else if (f.isDirectory()) {
                        zout.putNextEntry(new ZipEntry(entryName + "/"));
                        zout.closeEntry();
                        dirs.push(f);
                    }
                }
            }
            return complete;
        } finally {
            zout.close();
        }
    }

    /**
     * unzips the zipped inputstream to the denoted directory
     *
     * @param zipStream the input stream with the zipped content
     * @param dir the target directory (must exist and write access possible)
     * @param stripLevel indicates how much of the file path in the archive to strip of during unzipping. 0 means the
     *            full zip file path is reproduced at at location. 1 means that the first path element is omitted.
     * @throws IOException if the zip stream is corrupted or the target unzipping location can't be written.
     */
    private void unzipDir(final ZipInputStream zipStream, final File dir, final int stripLevel) throws IOException {
        try {
            byte[] buf = new byte[BUFF_SIZE];
            ZipEntry e;

            while ((e = zipStream.getNextEntry()) != null) {

                // Normalize path separators.
                String name = e.getName().replace('\\', '/');
                name = stripOff(name, stripLevel);

                // if name is directory with stripping to 0, the name is empty
                // (otherwise, name is not null)
                if (e.isDirectory()) {

                    // Directory entries that strip down to nothing, or to "/", have no directory
                    // of their own to create.
                    if (!name.isEmpty() && !name.equals("/")) {
                        File d = new File(dir, name);
                        // The check runs before any directory or file is created, so an entry like
                        // "../x" leaves nothing behind outside dir.
                        ensureInside(dir, d);
                        if (!d.mkdirs()) {
                            throw new IOException("Could not create directory '" + d.getAbsolutePath() + "'.");
                        }
                    }
                } else {
                    File f = new File(dir, name);
                    ensureInside(dir, f);
                    // make sure all necessary parent directories are being created
                    File parentDir = f.getParentFile();
                    if (!parentDir.exists()) {
                        if (!parentDir.mkdirs()) {
                            throw new IOException("Could not create directory '" + parentDir.getAbsolutePath() + "'.");
                        }
                    }
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(f), BUFF_SIZE);
                    try {
                        int read;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // end of the archive. Each entry's data is therefore copied to its own
                        // file.
                        while ((read = zipStream.read(buf)) >= 0) {
                            out.write(buf, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps, including the caller's
            // stream passed to saveZipStreamAsWorkflow.
            zipStream.close();
        }
    }

    /**
     * Makes sure an unzipped entry doesn't end up outside of the target directory.
     *
     * @param dir the target directory
     * @param target the file for the zip entry
     * @throws IOException if the entry points outside of dir
     */
    private static void ensureInside(final File dir, final File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Appending the separator stops a sibling that merely shares the prefix from passing. A
        // base of "/t/x" must not accept "/t/x2/f". Canonical paths resolve ".." segments and
        // symbolic links before the comparison.
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Zip entry '" + target.getName() + "' points outside of the target directory.");
        }
    }

    /**
     * strips off the first level-1 slash separated elements of path.
     *
     * @param path a path
     * @param level the number of elements to delete.
     * @return the path without heading the first level-1 path elements (0 or 1 will have the same result)
     */
    private static String stripOff(final String path, final int level) {
        if (path == null) {
            return null;
        }
        int l = level;
        // A leading '/' produces an empty first segment, so one extra level is stripped to skip
        // it. At level 1, "/a/b" becomes l = 2 and splits into ["", "a", "b"], giving "b". A
        // directory entry "a/" at level 1 gives "", which unzipDir then skips.
        if (!path.isEmpty() && path.charAt(0) == '/') {
            l += 1;
        }
        // The split limit of l + 1 leaves the rest of the path unsplit in the last segment. With
        // level 1, "a/b/c" splits into ["a", "b/c"] and gives "b/c". With level 0 the limit is 1,
        // so the path comes back whole. A path with fewer segments than the limit also comes back
        // unsplit: "a" at level 1 stays "a".
        String[] segm = path.split("/", (l + 1));
        return segm[segm.length - 1];
    }

    /**
     * checks if the file denotes a workflow directory - that is a directory that contains a file called workflow.knime
     * and whose parent directory doesn't contain a workflow.knime file.
     *
     * @param f a file
     * @return <code>true</code> if the file denotes a workflow directory, that is if it contains an entry called
     *         'workflow.knime' AND NOT if its parent directory contains 'workflow.knime'
     */
    private boolean isWorkflowDir(final File f) {
        // A workflow must hold workflow.knime itself, and its parent must not. A nested one is a
        // metanode, and deeper levels are excluded the same way.
        if (!containsWorkflowFile(f)) {
            return false;
        }
        File p = f.getParentFile();
        // A directory with no parent has nothing to nest in and is accepted.
        if (p == null) {
            return true; // this is the parent.
        }
        // a workflow must not be nested in another workflow (that would be a metanode).
        return !containsWorkflowFile(p);
    }

    /**
     * checks if the file f denotes a metanode directory - a metanode dir is a directory which is inside a workflow dir
     * (and thus contains a file workflow.knime) and contains a file called workflow.knime as well.
     *
     * @param f a file
     * @return <code>true</code> if it is In a Workflow containing a Meta node
     */
    private boolean isMetaNodeDir(final File f) {
        return (containsWorkflowFile(f) && containsWorkflowFile(f.getParentFile()));
    }

    /**
     * checks if the file f denotes a node directory - a node dir is a directory which is inside a workflow dir
     * (whose parent contains a file workflow.knime), doesn't contain a file called workflow.knime itself and
     * contains a node.xml file.
     *
     * @param f - File object
     * @return <code>true</code> if it is In a Workflow and not a Meta node
     */
    private boolean isNodeDir(final File f) {
        // Node detection rests only on node.xml being present inside a workflow or metanode. Files
        // and other directories there are not nodes.
        return (!containsWorkflowFile(f) && containsWorkflowFile(f.getParentFile()) && containsNodeXMLFile(f));
    }

    /**
     * checks if the file denotes a workflow group directory - this is any directory that is contained (arbitrary
     * sub-)directory of the workflow area but is neither a workflow folder with workflow.knime/template.knime file in
     * it, not a folder in such.
     *
     * @param f a file
     * @return <code>true</code> if the file denotes a workflow group, that is if it is contained in the workflow area
     *         and no workflow directory (it neither contains a 'workflow.knime' or 'template.knime' entry nor any of
     *         its ancestors)
     */
    private boolean isWorkflowGroupDir(final File f) {
        if (!f.isDirectory()) {
            return false;
        } else {
            File p = f;
            // Ancestors are compared with File.equals, i.e. by path string. Only Files built from
            // m_workflowBase, as getFileInWorkflowArea does, can ever match. Others walk up to
            // null and give false. The workflow base itself counts as a group.
            while (!m_workflowBase.equals(p)) {
                if (p == null) {
                    return false; // end of filesystem reached, but not in
                    // workflow area.
                }
                // Any workflow or template ancestor disqualifies the directory, so directories
                // inside a template are not groups either.
                if (containsWorkflowFile(p) || containsTemplateFile(p)) {
                    return false;
                }
                p = p.getParentFile();
            }
            return true;
        }
    }

    /**
     * checks if the file denotes a template directory - this is true for any directory directly containing a file
     * called <code>template.knime</code>.
     *
     * @param f a file
     * @return <code>true</code> if the file denotes a template directory, that is if the denoted directory contains an
     *         entry named 'template.knime'
     */
    private boolean isTemplateDir(final File f) {
        return (containsTemplateFile(f));
    }


    /**
     * checks if the file denotes a data file - this is true for any file that is not called as one of the excluded
     * files.
     *
     * @param f a file
     * @return <code>true</code> if f exists and is a file and doesn't match any predefined excluded names.
     */
    private boolean isDataFile(final File f) {
        if (f == null) {
            return false;
        }
        if (!f.isFile()) {
            return false;
        }
        String name = f.getName();
        for (String e : EXCLUDED_FILES) {
            if (e.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * checks if the file denotes a directory and whether this directory contains the 'workflow.knime' entry file.
     *
     * @param dir a file
     * @return <code>true</code> if the file denotes a directory that contains an entry called 'workflow.knime', false
     *         otherwise
     */
    private boolean containsWorkflowFile(final File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            return (new File(dir, "workflow.knime")).exists();
        } else {
            return false;
        }
    }

    /**
     * checks if the file denotes a directory and whether this directory contains the 'template.knime' entry file.
     *
     * @param dir a file
     * @return <code>true</code> if the file denotes a directory that contains an entry called 'template.knime', false
     *         otherwise
     */
    private boolean containsTemplateFile(final File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            return (new File(dir, "template.knime")).exists();
        } else {
            return false;
        }
    }

    /**
     * checks whether the given directory contains the 'workflowset.meta' entry file.
     *
     * @param dir a file
     * @return <code>true</code> if the file denotes a location that contains an entry called 'workflowset.meta', false
     *         otherwise
     */
    private boolean containsMetainfoFile(final File dir) {
        if (dir == null) {
            return false;
        } else {
            // Unlike the other contains* checks this does not test for a directory. It only asks
            // whether the entry exists.
            return (new File(dir, "workflowset.meta")).exists();
        }
    }

    /**
     * checks if the file denotes a directory and whether this directory contains the 'node.xml' entry file.
     *
     * @param dir a file
     * @return <code>true</code> if the file denotes a directory that contains an entry called 'node.xml', false
     *         otherwise
     */
    private boolean containsNodeXMLFile(final File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isDirectory()) {
            return (new File(dir, "node.xml")).exists();
        } else {
            return false;
        }
    }

    /**
     * Gets a read lock for a workflow. The read lock is unmodifiable by the acquirer, so it can only be released later
     * again. The lock can only be acquired if the workflow doesn't currently live a write locked lifetime or until the
     * workflow lives a write locked lifetime.
     *
     * @param workflow the name of the workflow
     * @return a read lock or <code>null</code> if the reading can't be locked currently (denotes a currently written
     *         workflow). The lock handle will be registered as read lock as long as it hasn't been removed by explicit
     *         calls to release.
     */
    public LockHandle readLock(final String workflow) {
        File lockDir;
        try {
            lockDir = getLockDir(workflow);
        } catch (IOException e) {
            return null;
        }
        return FileLock.getReadLock(lockDir);
    }

    /**
     * Creates a new read lock for the given write lock.
     *
     *
     * @param writeLock the current write lock of the flow
     * @return a read lock or <code>null</code> if the writeLock is not valid. The lock handle will be registered as
     *         read lock as long as it hasn't been removed by explicit calls to release.
     */
    public LockHandle readLock(final LockHandle writeLock) {
        return FileLock.getReadLock(writeLock);
    }

    /**
     * Checks whether the lock handle refers to a read lock for a given workflow directory. If the workflow dir doesn't
     * exist, the lock is not valid.
     *
     * @param workflowDir a workflow dir
     * @param lock a lock
     * @return <code>true</code> if the lock handle is a read lock for the given workflow dir. If the workflow dir
     *         doesn't exist, the lock is not valid.
     */
    public boolean isReadLockFor(final String workflowDir, final LockHandle lock) {
        // A handle that is not a read lock is rejected before its lock directory is resolved.
        if (!lock.isReadLock()) {
            return false;
        }
        try {
            return lock.locks(getLockDir(workflowDir));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets a hold lock for a workflow. A hold lock is exclusive and prohibits the acquisition of any locks for the
     * given workflow during the lifetime of the lock. It is possible to change a hold lock to any other lock type.
     *
     * @param workflow description of the workflow to lock.
     * @return a hold lock on the requested workflow or <code>null</code> if the lock can't be acquired.
     */
    public LockHandle holdLock(final String workflow) {
        File lockDir;
        try {
            lockDir = getLockDir(workflow);
        } catch (IOException e) {
            return null;
        }
        return FileLock.getHoldLock(lockDir);
    }

    /**
     * release a lock.
     *
     * @param lock the lock to be released
     */
    public void releaseLock(final LockHandle lock) {
        FileLock.releaseLock(lock);
    }

    /**
     * Gets a read lock for the parent workflow of a node name. The method walks up the parent directories until it
     * finds the workflow and then gets a read lock for that workflow.
     *
     * @param nodeOrMetaNodeDir the full path name of a node.
     * @return a read lock handle or <code>null</code> if no parent workflow is found.
     */
    private LockHandle readLockParent(final String nodeOrMetaNodeDir) {
        // supported node parents are workflows.
        File p = getFileInWorkflowArea(nodeOrMetaNodeDir).getParentFile();
        // Walks up from the node's parent until the enclosing workflow, so nodes inside metanodes
        // lock the top-level workflow. Reaching a workflow group means the item is not inside a
        // workflow.
        while (!isWorkflowDir(p)) {
            if (isWorkflowGroupDir(p)) {
                // some non-node file. Even workflow groups are not
                // real workflows.
                return null;
            }
            p = p.getParentFile();
        }
        try {
            return readLock(getWorkflowNameFrom(p));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Acquires a write lock for a workflow. Returns <code>null</code> if the lock can't be acquired because the
     * workflow is currently locked and doesn't become unlocked in a defined time.
     *
     * @param workflow description of the workflow to lock.
     * @return a handle for the new lock (explicit release) or <code>null</code> if the reading can't be locked
     *         momentarily.
     */
    public LockHandle writeLock(final String workflow) {
        File lockDir;
        try {
            lockDir = getLockDir(workflow);
        } catch (IOException e) {
            return null;
        }
        // Waits via FileLock.getOrWaitForWriteLock and gives null if the lock is not obtained.
        return FileLock.getOrWaitForWriteLock(lockDir, 1L);
    }

    /**
     * Converts a handle to a hold lock into a write lock - acquiring a write lock on the workflow with lock. This
     * method assumes that the current thread holds the hold lock. A hold lock for the current thread ensures that no
     * new ones can be acquired until the hold lock is released, so we don't have to wait for consensus with threads
     * that also gather hold locks.
     *
     * @param holdLock a hold lock on a flow to exchange with a write lock.
     * @return a write lock for the workflow corresponding to the hold lock - the hold lock is released.
     */
    public LockHandle writeLock(final LockHandle holdLock) {
        return FileLock.getOrWaitForWriteLock(holdLock, 1L);
    }

    /**
     * Checks whether the lock handle refers to a write lock for a given workflow.
     *
     * @param workflowname the name of the workflow
     * @param lock a lock
     * @return <code>true</code> if the lock handle is a write lock for the given workflow name.
     */
    public boolean isWriteLockFor(final String workflowname, final LockHandle lock) {
        try {
            if (lock.isWriteLock() && lock.locks(getLockDir(workflowname))) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks whether the lock handle refers to a write lock for a given workflow location.
     *
     *
     * @param workflowLocation the location of the workflow
     * @param lock a lock
     * @return <code>true</code> if the lock handle is a write lock for the given workflow location.
     */
    public boolean isWriteLockFor(final File workflowLocation, final LockHandle lock) {
        if (!lock.isWriteLock()) {
            return false;
        }
        try {
            // The location is turned into its repository name first. That yields the same lock
            // directory as locking by name.
            return lock.locks(getLockDir(getWorkflowNameFrom(workflowLocation)));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tests whether the given workflow is currently write locked.
     *
     * @param workflowName a workflow
     * @return <code>true</code> if the workflow is write locked or its lock directory can't be accessed.
     */
    public boolean isWriteLocked(final String workflowName) {
        try {
            return FileLock.isWriteLocked(getLockDir(workflowName));
        } catch (IOException e) {
            // An inaccessible lock directory is treated as locked.
            return true;
        }
    }

    /**
     * deletes all lock files in the lock-areas of the repository to start off with consistent locks.
     */
    public void deleteAllAccessLocks() {
        LOGGER.info("Cleaning up access locks in " + m_lockBase.getAbsolutePath()); // FIXME: LocString
        File[] lockDirContent = m_lockBase.listFiles();
        if (lockDirContent == null) {
            return;
        }
        for (File l : lockDirContent) {
            // Failures are only logged, and the remaining lock directories are still deleted.
            if (!FileUtils.deleteQuietly(l)) {
                LOGGER.info("Unable to delete lock directory " + l.getAbsolutePath()); // FIXME: LocString
            }
        }
    }

    /**
     * checks if the given path denotes a workflow and if this workflow is a reporting workflow.
     *
     * @param name a path
     * @return <code>true</code> if the path denotes a workflow that is a reporting workflow
     */
    public boolean isReportingFlow(final String name) {
        if (!isWorkflowDir(name)) {
            return false;
        }
        File workflow = getFileInWorkflowArea(name);
        return isReportingFlowDir(workflow);
    }

    /**
     * Checks whether this workflow is a reporting workflow
     *
     * @param flowDir a workflow
     * @return <code>true</code> if the flow is a reporting workflow (i.e. contains default_report.rptdesign file).
     */
    public static boolean isReportingFlowDir(final File flowDir) {
        File reportFile = new File(flowDir, "default_report.rptdesign");
        return reportFile.exists();
    }

    /**
     * Gets author, creation date, and comments saw by parsing the knime server's meta info file
     *
     * @param name of the item in the repository
     * @return a ServerItemMetaData object containing authors, creation date and the comments found. The fields of the
     *         object may be null, if some of this information has not been set.
     * @throws IOException if there's a problem reading/parsing the meta file
     */
    public ServerItemMetaData getMetaData(final String name) throws IOException {
        //
        // Flows and any other groups are treated as directories. If the repo
        // manager can't identify a flow or group as such the item can't be
        // resolved at all. Trying to fetch the meta info is not possible.
        //
        if (!isWorkflowDir(name) && !isWorkflowGroupDir(name)) {
            // Only workflows and workflow groups carry meta data here. Anything else gives null,
            // as does a missing or unreadable file.
            return null;
        }
        File workflow = getFileInWorkflowArea(name);
        File metaDataFile = new File(workflow, "workflowset.meta");
        ServerItemMetaData metaData = new ServerItemMetaData();
        if (metaDataFile.exists() && metaDataFile.isFile() && metaDataFile.canRead()) {
            List<MetaInfoElement> metaElements = parseInput(metaDataFile);
            for (MetaInfoElement elem : metaElements) {
                if ("Author".equals(elem.getLabel())) {
                    metaData.setAuthor(elem.getValue());
                } else if ("Creation Date".equals(elem.getLabel())) {
                    // repaired format for incorrectly set date format in meta info file
                    String fixedDate = fixMetaInfoDate(elem.getValue(), name);
                    // Only a three-part "a/b/c" value is rewritten. Anything else is stored
                    // unchanged.
                    metaData.setCreationDate(fixedDate);
                } else if ("Comments".equals(elem.getLabel())) {
                    metaData.setComment(elem.getValue());
                }
            }
            return metaData;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the given item is a meta info file.
     *
     * @param name path to an item in the repository
     * @return <code>true</code> if the item is a 'workflowset.meta' file in some executable parent hierarchy.
     */
    public boolean isMetaInfoFile(final String name) {
        File f = getFileInWorkflowArea(name);
        File p = f.getParentFile();
        if (isWorkflowDir(p)) {
            return false;
        }
        // The name match is case-sensitive. A meta-info file inside a workflow does not count.
        if (f.isFile() && f.getName().equals("workflowset.meta")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fixes the format of the creation date in the meta info file. A date given as [dd/MM/yyyy] is reformatted into
     * the long US date format; dates in any other form are returned unchanged.
     *
     * @param metaDate the meta date of the flow
     * @param flow the name of the flow
     * @return corrected format of creation date or metaDate format if parsing fails
     */
    private String fixMetaInfoDate(final String metaDate, final String flow) {
        if (metaDate == null) {
            return null;
        }
        String[] fields = metaDate.split("/");
        // Only values with exactly three '/'-separated fields are reformatted.
        if (fields.length != 3) {
            return metaDate;
        }
        try {
            Calendar cal = Calendar.getInstance(Locale.US);
            // year, month (written 1-based, Calendar counts from 0), day
            cal.set(Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[1].trim()) - 1,
                    Integer.parseInt(fields[0].trim()));
            // Non-numeric fields lead to the NumberFormatException below, and the original string
            // is kept.
            return DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(cal.getTime());
        } catch (NumberFormatException e) {
            // string is not in the correct format
            LOGGER.log(Level.FINEST, "Creation date in meta info file for flow " + flow
                    + " of unexpected format. DateString:" + metaDate + ", ErrMsg:" + e.getMessage(), e);
        }
        return metaDate;
    }

    /**
     * Parsed a KNIME server meta vonfi file and returns a list of found entries.
     *
     * @param inputFile meta info file
     * @return a List of MetaInfoElements (possibly empty)
     * @throws IOException if parsing goes wrong
     */
    private static List<MetaInfoElement> parseInput(final File inputFile) throws IOException {
        MetaInfoInputHandler hdl = new MetaInfoInputHandler();
        try {
            SAXParserFactory saxFac = SAXParserFactory.newInstance();
            // don't resolve external entities or DTDs
            saxFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // If the parser does not support one of the features above, setFeature throws. The
            // parse then fails with the IOException below.
            SAXParser parser = saxFac.newSAXParser();
            parser.parse(inputFile, hdl);
        } catch (Exception e) {
            throw new IOException("Error while parsing meta data file " + inputFile.getName(), e);
        }
        return hdl.getElements();
    }

    /**
     * Gets the directory for a lock on a given workflow name.
     *
     * @param workflowName the name to lock
     * @return a lock directory for the name
     * @throws IOException if the name is <code>null</code> or the directory can't be created or accessed.
     */
    private File getLockDir(final String workflowName) throws IOException {
        if (workflowName == null) {
            throw new IOException("Can't access workflow <null>");
        }
        // Lock directories mirror the workflow path below the lock area. A leading '/' in the name
        // still resolves below m_lockBase.
        File f = new File(m_lockBase, workflowName);
        // Names that leave the lock area via ".." are refused.
        if (!isInside(m_lockBase, f)) {
            throw new IOException("Lock dir for workflow \"" + workflowName + "\" is outside of the lock area");
        }
        // Lock directories are created on first use and stay until deleteAllAccessLocks runs.
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new IOException("Unable to create lock dir for" // FIXME: LocString
                        + " workflow \"" + workflowName + "\"");
            }
        }
        return f;
    }

    /**
     * checks that the directory or file denoted by the argument is from the workflow area and returns the path
     * corresponding to root location in the workflow area of the server repository.
     *
     * @param itemInWorkflowArea a (server) file or dir from the workflow area.
     * @return a path in KNIME AP syntax that refers to the same location in the workflow area of the server repository
     *         as itemInWorkflowArea within the filesystem. "/" is returned if itemInWorkflowArea denotes the
     *         workflow base location.
     * @throws IOException if the parameter is not a file or dir from the workflow area of the server repository.
     */
    private String getWorkflowNameFrom(final File itemInWorkflowArea) throws IOException {
        // The prefix test ignores case.
        if (!itemInWorkflowArea.getAbsolutePath().toLowerCase().startsWith(m_workflowBase.getAbsolutePath().toLowerCase())) {
            throw new IOException("Server item must be in workflow area");
        }
        // The workflow base itself, or anything with a shorter path, maps to "/".
        if (itemInWorkflowArea.getAbsolutePath().length() <= m_workflowBase.getAbsolutePath().length()) {
            return "/"; // no workflow name - repository root.
        }
        // The result keeps its leading separator. workflows/g/w gives "/g/w", with backslashes
        // turned into '/'.
        String name = itemInWorkflowArea.getAbsolutePath().substring(m_workflowBase.getAbsolutePath().length());
        if (name.indexOf('\\') >= 0) {
            name = name.replace('\\', '/');
        }
        return name;
    }

    /**
     * class for holding a backup directory in the temp area plus the workflow name associated with it.
     */
    public static class RestoreHandle {
        /**
         * Instances are created only by clearoutWorkflow. The workflow name keeps the leading
         * separator that clearoutWorkflow produced.
         */
        private final File m_backupDir;

        private final String m_workflowName;

        /**
         * Creates a new handle for restoring content that lies in backupDir into the workflowName location in the
         * workflow area of the repository.
         * @param workflowName the relativized name of the workflow
         * @param backupDir the backup location in the repository
         */
        private RestoreHandle(final String workflowName, final File backupDir) {
            m_backupDir = backupDir;
            m_workflowName =  workflowName;
        }

        /**
         * @return the directory in the temp location of the repository which contains the backup.
         */
        private File getBackDir() {
            return m_backupDir;
        }

        /**
         * @return the relative path (from workflow area root) of the flow.
         */
        private String getWorkflowName() {
            return m_workflowName;
        }
    }
}

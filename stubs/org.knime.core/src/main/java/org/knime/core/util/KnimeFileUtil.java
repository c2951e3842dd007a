/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.KnimeFileUtil): only
 * the members this project calls, for the folder format of the engine stand-in (README).
 */
package org.knime.core.util;

import java.io.File;

/**
 * Tells workflow folders and workflow groups apart.
 */
public final class KnimeFileUtil {

    private KnimeFileUtil() {
    }

    /**
     * @param dir a file
     * @return <code>true</code> if it is a folder holding <code>workflow.knime</code>
     */
    public static boolean isWorkflow(final File dir) {
        return new File(dir, "workflow.knime").isFile();
    }

    /**
     * @param dir a file
     * @return <code>true</code> if it is a folder holding the meta information of a group,
     *         <code>workflowset.meta</code>, and is no workflow
     */
    public static boolean isWorkflowGroup(final File dir) {
        return new File(dir, "workflowset.meta").isFile() && !isWorkflow(dir);
    }
}

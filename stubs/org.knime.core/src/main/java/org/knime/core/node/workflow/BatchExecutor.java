/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.BatchExecutor): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Helpers of batch execution.
 */
public final class BatchExecutor {

    private BatchExecutor() {
    }

    /**
     * Applies an exported Eclipse preferences file (.epf) to the running platform.
     *
     * @param preferenceFile the file
     * @throws IOException if it cannot be read
     * @throws CoreException if the preferences cannot be applied
     */
    public static void setPreferences(final File preferenceFile) throws IOException, CoreException {
        final IPreferencesService service = Platform.getPreferencesService();
        try (InputStream in = new FileInputStream(preferenceFile)) {
            service.applyPreferences(service.readPreferences(in));
        }
    }
}

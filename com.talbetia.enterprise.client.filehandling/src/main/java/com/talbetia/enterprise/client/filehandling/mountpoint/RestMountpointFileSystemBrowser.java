/*
 * Browses a REST mountpoint file system, starting in a directory derived from the mountpoint's
 * root and the file system's working directory. The start directory is used for both default and
 * home; it is the working directory when that lies inside the mountpoint root, otherwise the root
 * itself.
 */
package com.talbetia.enterprise.client.filehandling.mountpoint;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.core.node.util.CheckUtils;
import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.connections.base.WorkflowAwareFileSystemBrowser;
import org.knime.filehandling.core.util.WorkflowContextUtil;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;

final class RestMountpointFileSystemBrowser extends WorkflowAwareFileSystemBrowser {

    RestMountpointFileSystemBrowser(final RestFileSystem fileSystem) {
        // The helper runs once per argument, so its checks and the mount table lookup happen twice
        // per construction.
        super(fileSystem, determineDefaultAndHomeDirectory(fileSystem), determineDefaultAndHomeDirectory(fileSystem));
    }

    private static FSPath determineDefaultAndHomeDirectory(final RestFileSystem fileSystem) {
        // Refuses construction when a workflow context exists and it is a server context, the same
        // condition under which RestMountpointFSConnection skips creating a browser.
        CheckUtils.checkState(!WorkflowContextUtil.hasWorkflowContext() || !WorkflowContextUtil.isServerContext(),
            "When running on KNIME Server, we don't need a file browser");

        String mountId = fileSystem.getRemoteMountID().orElseThrow(() -> new IllegalStateException("Mountpoint file system (REST) has no mount ID"));

        MountPoint mountPoint = ExplorerMountTable.getMountPoint(mountId);
        CheckUtils.checkArgument(mountPoint != null, String.format("Unknown mountpoint: %s", mountId));
        CheckUtils.checkArgument(mountPoint.getProvider().isUseRest(), "Can only connect to REST-based mountpoints.");

        // Using <code>filePath.toAbsolutePath().normalize()</code> to strip '..', '.', etc.

        ExplorerServerContentProvider contentProvider = (ExplorerServerContentProvider)mountPoint.getProvider();
        // The root store URI's path is split into segments and rebuilt as an absolute path, e.g.
        // "/a/b" gives segments "", "a" and "b", resolved against "/" into /a/b.
        String explorerRootString = contentProvider.getRootStore().toURI().getPath();
        FSPath explorerRootPath = (FSPath)fileSystem.getPath("/", explorerRootString.split("/")).toAbsolutePath().normalize();
        FSPath workingDir = (FSPath)fileSystem.getWorkingDirectory().toAbsolutePath().normalize();

        // Example: with root /a/b, a working directory /a/b/c is returned as is, while /x falls
        // back to /a/b.
        if (workingDir.startsWith(explorerRootPath)) {
            // If the working directory starts with the root of the mountpoint, use that as default & home directory.
            return workingDir;
        } else {
            // Otherwise use the root of the mountpoint.
            return explorerRootPath;
        }
    }
}

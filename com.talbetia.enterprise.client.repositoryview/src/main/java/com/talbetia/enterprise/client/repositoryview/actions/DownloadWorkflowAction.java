package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;
import com.talbetia.enterprise.client.repositoryview.views.LocalResourceEditDialog;
import com.talbetia.enterprise.client.repositoryview.views.ZipLeveledStructProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.dialogs.ISelectionValidator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;
import org.knime.workbench.ui.metainfo.model.MetaInfoFile;

/**
 * Download repository view action.
 * 
 * Currently the action only supports InfoWorkflows
 */
public class DownloadWorkflowAction extends RepositoryViewAction {
    
    
    /**
     * Icon for the action, loaded from this plugin's icons folder.
     */
    private static final ImageDescriptor IMG_DOWNLOAD = 
        AbstractUIPlugin.imageDescriptorFromPlugin("com.talbetia.enterprise.client.repositoryview", "icons/download_wf.png");

    public DownloadWorkflowAction(final TreeViewer viewer) {
        super(viewer);
        setText("Download Workflow...");
        setToolTipText("Import this Workflow into the local Workflow Repository");
        setImageDescriptor(IMG_DOWNLOAD);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore f) {
        // Only remote file stores are downloaded; in-memory workflows and any other store get an
        // error dialog instead.
        if (f instanceof KnimeRemoteFileStore) {
            downloadWorkflow((KnimeRemoteFileStore)f);
        } else if (f instanceof KnimeRemoteWorkflowInMem) {
            MessageDialog.openError(getParentShell(), "Download Selection Error", 
                    "Download of workflows in mem not supported yet.");
        } else {
            MessageDialog.openError(getParentShell(), "Download Selection Error", 
                    "Only workflows can be downloaded.");
        }
    }
    
    /**
     * Order matters: check the type, pick the destination (which may create it), download into a
     * temp zip, delete any workflow being overwritten and re-create its container, import, then
     * delete the zip. Any exception ends in an error dialog with its message.
     */
    private void downloadWorkflow(final KnimeRemoteFileStore f) {
        try {
            final IFileInfo fInfo = f.fetchInfo();
            if (!(fInfo instanceof KnimeRemoteWorkflowInfo)) {
                MessageDialog.openError(getParentShell(), "Download Selection Error", 
                        "Only workflows can be downloaded.");
                return;
            }
            final IPath dest = getDestination(f);
            if (dest == null) {
                LOGGER.debug("Workflow download/import canceled.");
                // => canceled by user...
                return;
            }
            // Looked up before the download so a failed download can remove a destination that was
            // just created for it; findMember gives null for a path not in the workspace.
            IResource destResource = ResourcesPlugin.getWorkspace().getRoot().findMember(dest);
            // if outside eclipse workspace, we cannot check for workflow location (and will always create a new one
            // even for the workflow location is blocked by non-workflow resources. Ok...

            final KnimeServerUtil.DownloadRunnable dwnLoader = new KnimeServerUtil.DownloadRunnable(f);
            
            IRunnableWithProgress rwp = new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    dwnLoader.run(monitor);
                }};
            // fork=true runs the download outside the UI thread; cancelable=true lets the user
            // stop it from the dialog.
            new ProgressMonitorDialog(getParentShell()).run(true, true, rwp);
            boolean success = false;
            LOGGER.info("Waiting for download to finish...");
            // Blocks until the downloader has finished; a false result is reported as an
            // interrupted download.
            success = dwnLoader.waitUntilDone();
            final File tmpZip = dwnLoader.getTempFile();
            if (tmpZip == null || !success) {
                String msg = "Unable to download workflow: ";
                if (success) {
                    msg += dwnLoader.getErrorMessage();
                    LOGGER.error(msg);
                    MessageDialog.openError(getParentShell(), "Download Error", msg);
                } else {
                    msg += " Download interrupted.";
                    LOGGER.warn(msg);
                }
                // An existing workflow the user chose to overwrite is kept when the download
                // fails; only a destination that is not a workflow is removed.
                if (!KnimeServerUtil.isWorkflow(destResource)) {
                    deleteResource(destResource);
                }
                return;
            }
            // The old workflow is deleted only after the download succeeded, so a failed download
            // never loses it.
            if (KnimeServerUtil.isWorkflow(destResource)) {
                // overwrite check
                LOGGER.debug("Deleting existing workflow for import overwrite: " + dest.toString());
                // If deletion fails, the temp zip is kept and its path shown so the user can still
                // import it by hand.
                if (!deleteResource(destResource)) {
                    MessageDialog.openError(getParentShell(), "Deletion Error", 
                            "Unable to delete selected workflow (for overwrite).");
                    MessageDialog.openInformation(getParentShell(), "Import Error",
                            "The downloaded workflow is stored in the file " 
                            + tmpZip.getAbsolutePath() + " and will not be deleted.\n"
                            + "You can import it manually.\nPlease delete it, "
                            + "if not needed anymore.");
                    return;
                }
                // re-create it now...
                if (!createContainer(dest, 
                        "Successfully deleted selected workflow - but unable to create new location again.")) {
                    // Same fallback as above: the zip stays on disk for a manual import.
                    MessageDialog.openInformation(getParentShell(), "Import Error",
                            "The downloaded workflow in stored in the file " 
                            + tmpZip.getAbsolutePath() + " and will not be deleted.\n"
                            + "You can import it manually.\nPlease delete it, "
                            + "if not needed anymore");
                    return;
                }
            }
            // The temp zip is deleted only after the import returns; if the import throws, the
            // catch below leaves the zip on disk.
            importWorkflowIntoWorkspace(dest, tmpZip);
            tmpZip.delete();
        } catch (final Exception e) {
            String emsg = e.getMessage();
            if (emsg == null || emsg.isEmpty()) {
                emsg = "<no details>";
            }
            final String msg = "Unable to import downloaded workflow: " + emsg;
            LOGGER.error(msg, e);
            MessageDialog.openError(getParentShell(), "Download Error", msg);
        }
    }
    
    /**
     * Unpacks the zip into destination; the archive is closed in finally even when the import
     * fails.
     */
    private void importWorkflowIntoWorkspace(final IPath destination, final File zippedWorkflow) throws Exception {
        // use, we removed topmost directory in zip already during export (-> workflow name)
        ZipFile zFile = new ZipFile(zippedWorkflow);
        ZipLeveledStructProvider importStructureProvider = new ZipLeveledStructProvider(zFile);
        // Strip 1 drops the first path segment of every entry.
        importStructureProvider.setStrip(1);
        // strange magic to get the correct root file structure from this broken provider!
        ZipEntry root = (ZipEntry)importStructureProvider.getRoot();
        @SuppressWarnings("unchecked")
        List<ZipEntry> rootChild = importStructureProvider.getChildren(root);
        // With exactly one child under the root, that child becomes the root, so its contents land
        // directly in destination instead of in a nested folder.
        if(rootChild.size()==1) {
            root = rootChild.get(0);
        }
        LOGGER.debug("Importing workflow. Destination:" + destination.toString());
        try {
            final ImportOperation iOper = new ImportOperation(destination, (Object) root, 
                importStructureProvider, new IOverwriteQuery() {
                    // may overwrite here, deleted existing location already
                    public String queryOverwrite(final String pathString) {
                        // Answers every overwrite query with yes, since an old workflow at this
                        // location was deleted and its container re-created before the import.
                        return "YES";
                    }});
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    iOper.run(monitor);
                }});
        } finally {
            importStructureProvider.closeArchive();
        }
    }
    
    // returns null on cancel, or valid destination location into which the workflow shall be imported.
    private IPath getDestination(final KnimeRemoteFileStore workflow) {
        // Loops until the user cancels (null) or picks a usable place: a new location (created
        // here), a workflow group (the workflow name is appended), or an existing workflow whose
        // overwrite was confirmed. Each retry starts with the last entry.
        String defaultDest = getDefaultDestinationFor(workflow.getFullName());
        // start dialog with full workspace and workspace selection
        while (true) { 
            LocalResourceEditDialog dlg = new LocalResourceEditDialog(Display.getDefault().getActiveShell(), 
                    ResourcesPlugin.getWorkspace().getRoot(), null, "Select or enter the destination (workflow or group)");
            dlg.setTitle("Workflow Projects - Download Destination");
            dlg.setInitialText(defaultDest);
            dlg.setBlockOnOpen(true);
            // Accepts paths that do not exist yet, workflow groups and workflows; rejects nodes
            // and any other resource.
            dlg.setValidator(new ISelectionValidator() {
                // TODO: the node location can be something else!
                // (e.g. .../Workflow Group/Workflow/ - but does it work during import?)
                @Override
                public String isValid(final Object selection) {
                    if (!(selection instanceof IPath)) {
                        return "Invalid selection";
                    }
                    IPath dest = (IPath)selection;
                    IResource destRes = ResourcesPlugin.getWorkspace().getRoot().findMember(dest);
                    if (destRes == null) {
                        // this does not exist yet - lets try to create it when selected
                        return null;
                    }
                    if (KnimeServerUtil.isWorkflowGroup(destRes)) {
                        return null;
                    }
                    if (KnimeServerUtil.isNode(destRes)) {
                        return "Nodes are an invalid selection. Please select a workflow";
                    }
                    if (KnimeServerUtil.isWorkflow(destRes)) {
                        return null;
                    }
                    return "Please select a workflow";
                }
            });
            int retCode = dlg.open();
            if (retCode == Window.CANCEL) {
                // truly canceled
                return null;
            }
            // The selection can still be null after OK, so the dialog is reopened.
            IPath dest = dlg.getSelection();
            if (dest == null) {
                // if ok was pressed, we have valid selection in dlg (see validator above)
                MessageDialog.openError(getParentShell(), "Selection Error", 
                        "Please enter a destination (or press cancel).");
                continue;
            }
            // Remembered so a reopened dialog shows the last entry.
            defaultDest = dest.toString();
            IResource destRes = ResourcesPlugin.getWorkspace().getRoot().findMember(dest);
            if (destRes == null) {
                // this does not exist yet - hasn't been created by validator, so we need to try to create it
                if (createContainer(dest, "Unable to create entered destination location (" + dest.toString() + ")")) {
                    return dest;
                }
                continue;
            }
            // Inside a group the workflow gets its own name; if that path already exists, it falls
            // through to the workflow check below.
            if (KnimeServerUtil.isWorkflowGroup(destRes)) {
                // this is a group, dest is inside the group - enhance dest with the name of the workflow:
                dest = dest.append(workflow.getName());
                destRes = ResourcesPlugin.getWorkspace().getRoot().findMember(dest);
                if (destRes == null) {
                    // this does not exist yet - lets try to create it when selected
                    if (createContainer(dest, "Unable to create entered destination location (" + dest.toString() + ")")) {
                        return dest;
                    }
                    continue;
                }
            }
            // if we get here, the dest is a workflow or invalid
            if (!KnimeServerUtil.isWorkflow(destRes)) {
                MessageDialog.openError(getParentShell(), "Selection Error", 
                        "Destination exists, but is not a workflow (" 
                        + dest.toString() + ")");
                continue;
            }
            // dest exists and is a workflow -> overwrite? (we delete it now, and import later)
            boolean del = MessageDialog.openConfirm(getParentShell(), "Overwrite Confirmation", 
                "Selected workflow\n\t\"" + dest 
                    + "\"\nwill be deleted and replaced with downloaded " 
                    + "workflow!\n\nClick \"Ok\" to confirm overwrite,\n" 
                    + "click \"Cancel\" to enter a new destination.");
            // Declining the overwrite reopens the destination dialog instead of aborting the
            // download.
            if (del) {
                return dest;
            }
        }
    }
    
    /**
     * Mirrors the remote path when its parent exists locally as a workflow group, otherwise uses
     * the last segment under the workspace root. An existing workflow is kept as the default,
     * since overwrite is confirmed later.
     */
    private String getDefaultDestinationFor(final String workflow) {
        String nonUniqueDef = "";
        // is remote workflow - make remote relative to local location
        IResource destRes = ResourcesPlugin.getWorkspace().getRoot().findMember(
                new Path(KnimeRemoteFileSystem.removeLastSegment(workflow)));
        if (destRes != null && KnimeServerUtil.isWorkflowGroup(destRes)) {
            // set default dest location to the location of the original workflow 
            // (matching target=local file system and remote file system structure)
            nonUniqueDef = KnimeRemoteFileSystem.makeAbsolute(workflow);
        } else {
            // place it into local workspace root, use last segment if unique first:
            nonUniqueDef = "/" + KnimeRemoteFileSystem.lastSegment(workflow);
        }
        // append a suffix while the location is taken by something that is not a workflow
        int suffix = 1;
        String dest = nonUniqueDef;
        IResource d;
        while((d = ResourcesPlugin.getWorkspace().getRoot().findMember(dest)) != null 
                && !KnimeServerUtil.isWorkflow(d)) {
            // The counter is appended to the base name, not to the previous try: "/Flows" taken by
            // a folder gives "/Flows1", then "/Flows2", never "/Flows12".
            dest = nonUniqueDef + suffix++;
        }
        return dest;
    }

    
    /**
     * Creates dest and its missing parents, writes meta info files into the new parent levels and
     * refreshes the workspace. Shows errMsg and returns false if dest does not exist afterwards.
     */
    private boolean createContainer(final IPath dest, final String errMsg) {
        int newLevel = 0;
        // check the parent of dest, before making a new one we have to find an existing root
        IPath p = dest.removeLastSegments(1);
        // newLevel counts missing ancestors of dest. For dest /A/B/C with only /A present: /A/B is
        // missing (newLevel 1), /A exists, so the loop stops.
        while (!ResourcesPlugin.getWorkspace().getRoot().exists(p)) {
            p = dest.removeLastSegments(++newLevel + 1); // plus one once more easy...
        }
        // Errors from the generator are swallowed here; success is judged only by exists(dest)
        // below.
        final ContainerGenerator cg = new ContainerGenerator(dest);
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        cg.generateContainer(monitor);
                    } catch (CoreException e) { }
                }});
        } catch (InvocationTargetException e) { } catch (InterruptedException e) { }
        // write meta info files for all newly created levels
        while (newLevel > 0) {
            // Starts with the largest newLevel, i.e. the topmost new ancestor, and walks down
            // toward dest; for /A/B/C above that is only /A/B.
            IResource newRes = ResourcesPlugin.getWorkspace().getRoot().findMember(dest.removeLastSegments(newLevel));
            final URI rawLoc = newRes == null ? null : newRes.getLocationURI();
            // A resource without a local file system location gets no meta info file.
            if (rawLoc != null) {
                final File projLoc = new File(rawLoc);
                // the top level project shall have the correct status set.
                MetaInfoFile.createMetaInfoFile(projLoc, dest.segmentCount() == 1);
            }
            --newLevel;
        }
        if (!ResourcesPlugin.getWorkspace().getRoot().exists(dest)) {
            MessageDialog.openError(getParentShell(), "Creation Error", errMsg);
            return false;
        }

        try {
            // Refresh failures are ignored, because dest already exists at this point.
            ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
        } catch (CoreException e) {
            // ignore - not that important, we have created the new dest...
        }
        return true;
    }
    
    
    /**
     * Deletes res and refreshes its parent; all errors are swallowed. Returns true only if res is
     * no longer a member of the workspace.
     */
    private static boolean deleteResource(final IResource res) {
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        IContainer parent = res.getParent();                        
                        // FORCE deletes even when out of sync with the file system;
                        // ALWAYS_DELETE_PROJECT_CONTENT removes a project's content on disk as
                        // well; KEEP_HISTORY keeps local history of deleted files.
                        res.delete(IResource.FORCE | IResource.ALWAYS_DELETE_PROJECT_CONTENT | IResource.KEEP_HISTORY,
                                monitor);
                        // if we deleted a workflow, we have to make sure the parent node/group is updated
                        // as the workflow project might have been the only local resource under this parent
                        parent.refreshLocal(IResource.DEPTH_ONE, monitor);
                        
                    } catch (CoreException e) { }
                }});
        } catch (InvocationTargetException e) { } catch (InterruptedException e) { }
        if (ResourcesPlugin.getWorkspace().getRoot().findMember(res.getFullPath()) == null) {
            return true;
        }
        // we don't check for the complete deletion, or successful deletion
        // only for successful removal from the local workspace
        return false;
    }
}

/*
 * Fetches the server's version and info text on a background thread and shows it in a dialog; the
 * tree selection is not used. The action is disabled while the request runs and re-enabled in a
 * finally block. Both dialogs open through syncExec, so they run on the UI thread. A missing
 * viewer input yields a not-connected message instead of a server request.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.repositoryview.views.ShowInfoDialog;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Action that is associated with the remote root item in the workspace. The action asks the server for version
 * and info and displays the result in a dialog box.
 *
 */
public class ShowInfoAction extends RepositoryViewAction {

    private static final String ID = "com.talbetia.server.client.repository.info";
    private static final ImageDescriptor ICON = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/info.png");

    /**
     * @param view the viewer to act on.
     */
    public ShowInfoAction(final TreeViewer view) {
        super(view);
        setId(ID);
        setText("Show server info...");
        setImageDescriptor(ICON);
    }

    /**
     * Not reached through run() below, which replaces the base class's selection lookup.
     */
    @Override
    public void run(final IFileStore selectedFilestore) {
        // overridden from abstact super class, but we override the main run method talking to the server too.
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Disabled first so a second click cannot start another request while one is pending.
        setEnabled(false);
        setToolTipText("Fetching info - displayed if available");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The viewer input is taken as the repository root; null means no connection.
                    KnimeRemoteFileStore root = (KnimeRemoteFileStore)getViewer().getInput();
                    String info;
                    if (root == null) {
                        info = "Not connected!\n\nPlease connect to server "
                                        + "before requesting server information.";
                    } else {
                        info = root.getFileSystem().getServerInfo();
                    }

                    final String serverInfo = info;
                    // syncExec waits until the UI runnable finishes, so the finally below runs
                    // only after the dialog's open call returns.
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            ShowInfoDialog dialog = new ShowInfoDialog(getParentShell(), serverInfo);
                            dialog.open();
                        }
                    });

                } catch (final Exception e) {
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            // A null cause message falls back to <no details>.
                            String msg = KnimeRemoteFileSystem.getCauseMessage(e);
                            if (msg == null) {
                                msg = "<no details>";
                            }
                            MessageDialog.openError(getParentShell(), "Error", "Error while fetching server info: "
                                        + msg);
                        }
                    });
                } finally {
                    // Runs on success and failure alike, undoing the changes made at the start of
                    // run.
                    setEnabled(true);
                    setToolTipText("Show server version and info");
                }
            }
        }).start();

    }

}

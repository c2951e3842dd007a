/*
 * Shows the author, creation date and comment stored on the server for one remote workflow, all
 * read-only. createDialogArea builds a header and then the field panel. Building the panel starts
 * a background thread that calls getMetaInfo on the remote store. That thread pushes either the
 * data or an error text onto the UI thread through syncExec. The thread and the dialog share
 * m_canceled and the three Text widgets: the OK button sets the flag, and every UI-thread update
 * checks that flag and widget disposal before writing.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog that encapsulate KNIME workflow meta information (author, comment, ...).
 *
 */
public class MetaInfoDialog extends Dialog {

    // icon shown in the header
    private static final ImageDescriptor IMG_METAINFO =
        AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview",
                "icons/meta_info_edit55.png");

    /**
     * Remote store of the workflow; its name appears in the header text and its getMetaInfo
     * supplies the data.
     */
    private final KnimeRemoteFileStore m_workflowName;

    /**
     * Filled in only by the background thread's UI-thread callback; the user cannot edit it.
     */
    private Text m_author;

    private Text m_date;

    private Text m_comment;

    // has the dialog been closed? Set to true when OK is pressed, read in meta
    //  info receiver thread to avoid it being called after the dialog went away
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);


    /**
     * Create dialog that shows meta information on workflow.
     * @param parentShell to attach to
     * @param workflowName to download information from
     */
    public MetaInfoDialog(final Shell parentShell,
            final KnimeRemoteFileStore workflowName) {
        super(parentShell);
        m_workflowName = workflowName;
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog
     * #createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // A one-column grid stacks the header above the field panel.
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        // The header must be built before the panel, because building the panel starts the fetch
        // thread, and the widgets must already exist when its callback runs.
        createHeader(overall);
        createMeatInfoPanel(overall);
        return overall;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Workflow Meta Information");
    }

    private void createHeader(final Composite parent) {
        // White background set on the composite and on each label gives the header a uniform
        // banner look.
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        title.setText("Workflow Meta Information");
        // The parent's font data is changed in place to bold and two points larger, for example a
        // 9-point font becomes an 11-point bold one.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        // A Font made here is an operating-system resource owned by this dialog, so it is disposed
        // together with the label that uses it.
        final Font titleFont = new Font(parent.getDisplay(), fd);
        title.setFont(titleFont);
        title.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(final Event event) {
                titleFont.dispose();
            }
        });
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        //
        Label icon = new Label(header, SWT.NONE);
        icon.setBackground(white);
        // The descriptor makes a new Image on each call, and that image is freed when its label is
        // disposed.
        final Image iconImage = IMG_METAINFO.createImage();
        icon.setImage(iconImage);
        icon.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(final Event event) {
                iconImage.dispose();
            }
        });
        // Grabbing extra space with end alignment pushes the icon to the top-right corner of the
        // header.
        icon.setLayoutData(
                new GridData(SWT.END, SWT.BEGINNING, true, true));
        //
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Meta Information associated with workflow\n"
                + "\"" + m_workflowName.getName() + "\"");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        // The empty label fills the second column of the two-column grid, so the description text
        // keeps a row to itself.
        new Label(header, SWT.NONE); // empty filler cell
    }


    private void createMeatInfoPanel(final Composite parent) {
        // list of fields on upper part
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        Composite owner = new Composite(parent, SWT.NONE);
        owner.setLayout(new GridLayout(2, false));
        // Size hint of 100 pixels wide and 15 high for the author and date fields.
        GridData horizontalFill = new GridData(100, 15);
        // author (label)
        Label author = new Label(owner, SWT.NONE);
        author.setText("Author: ");
        // author (field)
        m_author = new Text(owner, SWT.BORDER);
        m_author.setBackground(white);
        m_author.setText("");
        m_author.setLayoutData(horizontalFill);
        // Fields only display server data; editing is turned off.
        m_author.setEditable(false);
        // creation date (label)
        Label date = new Label(owner, SWT.NONE);
        date.setText("Creation Date: ");
        // creation date (field)
        m_date = new Text(owner, SWT.BORDER);
        m_date.setBackground(white);
        m_date.setText("");
        m_date.setLayoutData(horizontalFill);
        m_date.setEditable(false);
        // list of fields on lower part
        Group group = new Group(parent, SWT.FILL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(2, false));
        group.setText(" Comment ");
        Composite footer = new Composite(group, SWT.FILL);
        // The comment area has a fixed hint of 350 by 200 pixels, and the FillLayout makes the
        // text widget fill it.
        GridData gridData = new GridData(350, 200);
        footer.setLayoutData(gridData);
        footer.setLayout(new FillLayout());
        m_comment = new Text(footer, SWT.BORDER | SWT.WRAP);
        m_comment.setLayoutData(gridData);
        // Placeholder text stays visible until the background thread reports back.
        m_comment.setText("Retrieving meta information...");
        m_comment.setBackground(white);
        m_comment.setEditable(false);
        //
        // start thread fetching meta information in bg
        new Thread(new Runnable() {
            // Runs off the UI thread, so waiting on the server in getMetaInfo does not freeze the
            // dialog.
            public void run() {
                try {
                    final ServerItemMetaData info =
                        m_workflowName.getMetaInfo();
                    // syncExec runs the update on the UI thread, the only thread allowed to touch
                    // SWT widgets, and blocks the worker until it finishes.
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            // The canceled flag and the widgets' disposal are checked on the UI thread
                            // right before any widget access, so no update runs after the dialog closed.
                            if (m_canceled.get() || m_comment.isDisposed()) { // dialog has closed
                                return;
                            }
                            // A null result clears all three fields, which also removes the
                            // placeholder text.
                            if (info == null) {
                                m_author.setText("");
                                m_date.setText("");
                                m_comment.setText("");
                            } else {
                                m_author.setText(info.getAuthor());
                                m_date.setText(info.getCreationDate());
                                m_comment.setText(info.getComment());
                            }
                        }
                    });
                } catch (final FileSystemCoreException e) {
                    // On a server failure the comment field shows "Server error, " followed by the
                    // exception message, or a fixed text when the message is null.
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            // The same guard as the success path stops this update from writing to
                            // closed widgets.
                            if (m_canceled.get() || m_comment.isDisposed()) { // dialog has closed
                                return;
                            }
                            m_author.setText("");
                            m_date.setText("");
                            if (e.getMessage() != null) {
                                m_comment.setText("Server error, "
                                        + e.getMessage());
                            } else {
                                m_comment.setText("Server error, "
                                        + "no details available");
                            }
                        }
                    });
                }
            }
        }, "Meta Info Downloader").start();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#isResizable()
     */
    @Override
    protected boolean isResizable() {
        // Fixed size, because the comment area already has a set size hint.
        return false;
    }

    /** {@inheritDoc} */
    @Override
     protected void createButtonsForButtonBar(final Composite parent) {
         // OK is the only button and the default one, because this override does not call super,
         // so no Cancel button is created.
         Button ok = createButton(parent, IDialogConstants.OK_ID,
                 IDialogConstants.OK_LABEL, true);
         ok.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event event) {
                // The flag is set when OK is selected, before the dialog closes, so any fetch
                // callback that runs afterwards returns without touching widgets.
                m_canceled.set(true);
            }
         });
    }
}

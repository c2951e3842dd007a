/*
 * Eclipse view that connects to a remote workflow server and shows its content in a tree, with
 * toolbar and context menu actions for workflows, groups, running jobs and scheduled jobs. The
 * constructor looks up an extension to decide between full-client mode and read-only mode. In
 * read-only mode the view uses the server from a system property or its default and a fixed
 * account, and runs no refresh timer. The current connection lives in one atomic reference shared
 * by the UI thread, the periodic timer thread and the connect worker thread: connectToServer
 * installs it through setNewRoot, and disconnectFromServer or dispose tear it down. The file
 * system calls back infoChanged, which refreshes the tree on the display thread and applies any
 * pending selection; host and user are restored in init and stored in saveState.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduledInfo;
import com.talbetia.enterprise.client.filesystem.util.LoginSWTDialog;
import com.talbetia.enterprise.client.repositoryview.actions.CancelWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.actions.CollapseAction;
import com.talbetia.enterprise.client.repositoryview.actions.CollapseAllAction;
import com.talbetia.enterprise.client.repositoryview.actions.DeleteWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.actions.DownloadWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.actions.ExpandAction;
import com.talbetia.enterprise.client.repositoryview.actions.MkdirAction;
import com.talbetia.enterprise.client.repositoryview.actions.OpenExecuteDialogAction;
import com.talbetia.enterprise.client.repositoryview.actions.OpenMetaInfoDialogAction;
import com.talbetia.enterprise.client.repositoryview.actions.PermissionsDeepFlowsAction;
import com.talbetia.enterprise.client.repositoryview.actions.PermissionsGroupAction;
import com.talbetia.enterprise.client.repositoryview.actions.PermissionsSingleFlowAction;
import com.talbetia.enterprise.client.repositoryview.actions.RenameWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.actions.ResetWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.actions.SaveFlowInMemAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowInfoAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowLogFileAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowNodeMsgAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowNodeScheduleInfoAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowStdErrFileAction;
import com.talbetia.enterprise.client.repositoryview.actions.ShowStdOutFileAction;
import com.talbetia.enterprise.client.repositoryview.actions.UploadWorkflowAction;

import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.ui.navigator.RemoteFileTransfer;

/** The main class of the workflow server view. It uses a tree viewer to
 * show the content of a server-side location.
 */
public class RemoteRepositoryView extends ViewPart implements KnimeRemoteFileSystem.InfoChangeListener {

    /** The Eclipse view ID. */
    public static final String ID =
            "com.talbetia.server.client.repositoryview.views.RemoteRepositoryView";

    /** Knime logger.*/
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RemoteRepositoryView.class);

    /** The tree viewer for the remote repository view tree. */
    private TreeViewer m_viewer;

    /** Drag functionality.*/
    private RemoteRepositoryDragTargetListener m_dragger;

    /** Utility object to provide navigation actions. */
    private DrillDownAdapter m_drillDownAdapter;

    /** Action which will be shown if not connected to a server. */
    private Action m_infoItem;

    /** The action for meta information on workflows (known from local explorer). */
    private Action m_metaInfo;

    /** Shown when trying to select multiple elements (*, shift). Only when these items are
     * workflow jobs, the deletion is  supported. */
    private Action m_badMultSel;

    /** To show node messages. */
    private ShowNodeMsgAction m_showNodeMsg;

    /** To show schedule info (like next execution time). */
    private ShowNodeScheduleInfoAction m_showSchedMsg;

    /** Action to save the flow in memory. */
    private Action m_saveFlow;

    /** Action for cancelling (execution) of the flow. */
    private Action m_cancelFlow;

    /** Action for resetting the flow in memory. */
    private Action m_resetFlow;

    /** Action to download (extract) the selected workflow. */
    private Action m_downloadFlow;

    /** Action to upload a flow to the server. */
    private Action m_uploadFlow;

    /** The action to create a new sub directory on the server. */
    private MkdirAction m_mkdir;

    /** Used to delete the item on the server. */
    private Action m_delete;

    /** Used to rename the item on the server. */
    private RenameWorkflowAction m_rename;

    /** Shows the log file from the latest run. */
    private Action m_showLogFile;

    /** Shows the system output file from the lates run. */
    private Action m_showOutFile;

    /** Shows the error output file from the latest run. */
    private Action m_showErrFile;

    /** Executes a workflow on this server. */
    private OpenExecuteDialogAction m_openExecuteDialog;

    /** Changes the permissions on selected flows (one). */
    private PermissionsSingleFlowAction m_changeFlowPermAction;

    /** Changes the permissions of the groups selected or on all sub-items. */
    private PermissionsGroupAction m_changeGroupPermAction;

    /** Changes the permissions of all workflows in the sub group.*/
    private PermissionsDeepFlowsAction m_changeRecFlowPermAction;

    /** The text widget holding the host and its port. */
    private Text m_hostAndPort;

    /** Button to refresh the view content. */
    private Button m_refresh;

    /**
     * The connect button's text doubles as its state. Its listener compares the text with
     * CONNECT_LABEL to choose between connecting and disconnecting, so these two strings must stay
     * distinct and be the only texts ever put on that button.
     */
    private static final String CONNECT_LABEL = "  Connect  ";
    private static final String DISCONNECT_LABEL = "Disconnect";

    /** Labeled by connect or disconnect as needed. */
    private Button m_connectButton;

    /** Status information, also tooltip text of m_status. */
    private Label m_status;

    /** The file item that will be selected after an update. */
    private final AtomicReference<IFileStore> m_selectItemAfterUpdate = new AtomicReference<IFileStore>(null);

    /** The filter combo box. Set when creating the toolbar. */
    private ViewFilterItem m_toolbarFilterCombo;

    /** The connection to the server. */
    private final AtomicReference<KnimeRemoteFileSystem> m_remoteFileSystem =
        new AtomicReference<KnimeRemoteFileSystem>(null);

    /**
     * System property KEY for update timer value.
     */
    public static final String PROPERTY_UPDATE_TIMER_DEFAULT = "com.talbetia.enterprise.server.client.update_timer";
    /**
     * Default value for update timer.
     */
    public static final long DEFAULT_UPDATE_TIMER = 2000;
    /**
     * Update interval in milliseconds.
     */
    public static long UPDATE_TIMER;
    static {
        // Reads the refresh period once, when the class loads. Only a positive number is taken; a
        // missing, unparsable or non-positive property falls back to DEFAULT_UPDATE_TIMER. For
        // example "500" gives a 500 ms period, "0" or "-5" gives 2000, and "abc" logs the
        // NumberFormatException and also gives 2000.
        Long updateTimerProperty = null;
        try {
            String str = System.getProperty(PROPERTY_UPDATE_TIMER_DEFAULT);
            if (str != null) {
                updateTimerProperty = Long.parseLong(str);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read java property \"" + PROPERTY_UPDATE_TIMER_DEFAULT + "\": " + e.getMessage(), e);
        }
        // The null test also covers a parse failure, because updateTimerProperty stays null when
        // parseLong throws.
        if (updateTimerProperty != null && updateTimerProperty > 0) {
            LOGGER.debug("Using update timer \"" + updateTimerProperty + "\"");
            UPDATE_TIMER = updateTimerProperty;
        } else {
            UPDATE_TIMER = DEFAULT_UPDATE_TIMER;
        }
    }

    /** Periodically updates the view. */
    private final Timer m_timer;

    /** Instance settings: A user managed the last time. */
    private String m_user = "";

    /** server handler that needs to be instanciated to allow
     * full client connections.  */
    private IFullClient m_fullClient;

    /** Last host and port used. */
    private String m_savedHost;

    /**
     * Icons for actions and buttons, resolved once in the static initializer below. Descriptors
     * are only factories, so only images actually created from them, such as the refresh button
     * image, have to be disposed.
     */
    private static final ImageDescriptor IMG_SHOW_LOG;
    private static final ImageDescriptor IMG_SHOW_OUT;
    private static final ImageDescriptor IMG_SHOW_ERR;
    private static final ImageDescriptor IMG_UPLOAD;
    private static final ImageDescriptor IMG_DELETE;

    private static final ImageDescriptor IMG_META_INFO;
    private static final ImageDescriptor IMG_COLL;
    private static final ImageDescriptor IMG_EXP;
    private static final ImageDescriptor IMG_INFO;
    private static final ImageDescriptor IMG_REFRESH;
    private static final ImageDescriptor IMG_WF_GROUP_NEW;
    private static final ImageDescriptor IMG_PERM;
    private static final ImageDescriptor IMG_RENAME;

    /** System property naming the server shown in the read-only view. */
    private static final String RO_SERVER_PROP = "com.talbetia.server.ro_server";

    /** The default server to show when running in top level view. */
    private static final String RO_SERVER_DEFAULT = "flows.example:47037";

    /** The default user and password used for connection to a read-only server. */
    private static final String RO_USER = "guest";
    /** Password of default user in RO version. */
    private static final String RO_PASSWD = "guest";

    /** Key of memento filed for server name. */
    private static final String MEM_KEY_HOST = "host";

    /** Key of memento field for user name. */
    private static final String MEM_KEY_USER = "user";

    static {
        // Each descriptor is resolved from a plug-in id plus a path relative to that plug-in; the
        // log, output and error actions share one icon file.
        IMG_SHOW_LOG = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/view_log_file.png");
        IMG_SHOW_OUT = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/view_log_file.png");
        IMG_SHOW_ERR = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/view_log_file.png");
        IMG_UPLOAD = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/upload_wf.png");
        // The delete icon comes from the workbench's shared images, so this initializer needs a
        // running workbench at the moment the class is loaded.
        IMG_DELETE = PlatformUI.getWorkbench().getSharedImages().
            getImageDescriptor(ISharedImages.IMG_TOOL_DELETE);
        IMG_META_INFO = AbstractUIPlugin.imageDescriptorFromPlugin(
                "org.knime.workbench.ui", "icons/meta_info_edit.png");
        IMG_COLL = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/collapse.png");
        IMG_EXP = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/expand.png");
        IMG_INFO = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/info.png");
        IMG_REFRESH = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/refresh_small.png");
        IMG_WF_GROUP_NEW = AbstractUIPlugin.imageDescriptorFromPlugin(
                "org.knime.workbench.ui", "icons/wf_group_new.png");
        IMG_PERM = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/key.png");
        IMG_RENAME = AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview", "icons/rename.png");
    }

    /** Constructor for this view, setup all data fields. */
    public RemoteRepositoryView() {
        // Must run first, because isRO() depends on m_fullClient, which this call sets; both the
        // timer decision below and the later UI setup read that flag.
        initReadOnlyFlag();
        try {
            // The OS login name is the first default for the login dialog; init may later replace
            // it with the user stored in the memento.
            m_user = System.getProperty("user.name");
        } catch (Exception e1) {
            // ignore, no user property
        }
        // Read-only views never refresh on their own, so m_timer stays null and dispose skips
        // cancelling it.
        if (isRO()) {
            m_timer = null;
        } else {
            /* start a timer that will refresh the content of the repository view
             * every UPDATE_TIMER milliseconds. */
            m_timer = new Timer("Server Update Timer", true);
            // Starts at once (delay 0) and repeats every UPDATE_TIMER ms. While not connected the
            // task returns immediately. Any Throwable from the cache update logs the server
            // address and drops the connection, and disconnectFromServer also resets the widgets
            // through its syncExec.
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        KnimeRemoteFileSystem fs = getFileSystem();
                        if (fs == null) {
                            return;
                        }
                        fs.updateCacheOnNewContent();
                    } catch (Throwable e) {
                        // The reference is read again because the connection may have been cleared
                        // in the meantime; if it is already gone there is nothing left to log or
                        // disconnect.
                        KnimeRemoteFileSystem fs = getFileSystem();
                        if (fs != null) {
                            LOGGER.error(
                                    "Server view update failed - disconnecting! (" + fs.getServerAddress() + ").", e);
                            disconnectFromServer();
                        }
                    }
                }
            }, 0, UPDATE_TIMER);
        }
    }

    /**
     * Access fullClient flag to decide if the browser shows a read-only browser (without write,
     * delete access rights) or not. (Either KNIME-server as top level view or
     * a standard browser in client).
     * @return true if not IFullClient given.
     */
    private boolean isRO() {
        // Read-only exactly when initReadOnlyFlag found no extension reporting a present full
        // client.
        if (m_fullClient == null) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the full client extension. Without one that reports a present
     * full client, the view stays read-only.
     */
    private void initReadOnlyFlag() {
    	// Each extension of this point names an implementation class in the FullClientView
    	// attribute. Elements without the attribute, or whose class fails to load, are logged and
    	// skipped. Each created instance whose isFullClientPresent() is true replaces
    	// m_fullClient, so the last such element wins; if none qualifies, the field stays null.
    	String EXT_POINT_ID = "com.talbetia.enterprise.client.repositoryview.fullclientview";
    	String VIEW_INTERFACE_ATTR = "FullClientView";
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(EXT_POINT_ID);
        // No registered extension point means no full client, so the view starts read-only.
        if (point == null) {
            m_fullClient = null;
            LOGGER.debug("Invalid extension point: " + EXT_POINT_ID);
            return;
        }
        for (IConfigurationElement elem : point.getConfigurationElements()) {
            String fullView = elem.getAttribute(VIEW_INTERFACE_ATTR);
            String decl = elem.getDeclaringExtension().getUniqueIdentifier();
            if (fullView == null || fullView.isEmpty()) {
                LOGGER.error("The extension '" + decl + "' doesn't provide the required attribute '"
                        + "FullClientServerView'");
                LOGGER.error("Extension " + decl + " ignored.");
                continue;
            }
            IFullClient instance = null;
            try {
                // createExecutableExtension instantiates the class named by the attribute.
                // Throwable is caught, including a ClassCastException from the cast, so a broken
                // contribution cannot stop the view from being built.
                instance = (IFullClient)elem.createExecutableExtension(VIEW_INTERFACE_ATTR);
            } catch (Throwable t) {
                LOGGER.coding("Problems during initialization of "
                        + "full client view (with id '"
                        + fullView + "'.)");
                if (decl != null) {
                    LOGGER.coding("Extension " + decl + " ignored.", t);
                }
            }
            if (instance != null) {
                if (instance.isFullClientPresent()) {
                    m_fullClient = instance;
                }
            }
        }
    }

    @Override
    public void dispose() {
        // The reference is cleared before the file system is disposed, so the timer task and the
        // button handlers already see no connection and do not touch the disposed object.
        KnimeRemoteFileSystem fSystem = getFileSystem();
        m_remoteFileSystem.set(null);
        if (fSystem != null) {
            fSystem.removeCacheUpdateListener(this);
            fSystem.dispose();
        }
        // Null in read-only mode, where no timer was started.
        if (m_timer != null) {
            m_timer.cancel();
        }
        // Unregisters the drag listener that createPartControl added to the shared transfer
        // singleton.
        RemoteFileTransfer.getInstance().removeDragSource(m_dragger);
        super.dispose();
    }

    /** Get the tree viewer of this view.
     * @return The underlying tree viewer instance.
     */
    public TreeViewer getViewer() {
        return m_viewer;
    }

    /**
     * Return the filesystem that this view accesses.
     *
     * The result is initialized in {@link #connectToServer()};
     *
     * @return a KnimeRemoteFileSystem instance or null.
     */
    public KnimeRemoteFileSystem getFileSystem() {
        // The value can become null at any moment from another thread, which is why callers copy
        // it into a local before using it.
        return m_remoteFileSystem.get();
    }

    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    public void createPartControl(final Composite parent) {
        /* Hostname and port text widget. */

        //Create a grid layout object for the view.
        Composite overall = new Composite(parent, SWT.NONE);
        // One column with three rows: the host row, the status row, and the tree, which alone
        // takes the spare vertical space.
        overall.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.verticalIndent = 0;
        data.horizontalIndent = 0;
        overall.setLayoutData(data);

        Composite panel = new Composite(overall, SWT.NONE);
        // Two columns: a caption label and the host text, which stretches horizontally.
        panel.setLayout(new GridLayout(2, false));
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // label
        Label serverText = new Label(panel, SWT.NONE);
        serverText.setText("Workflow Server:");

        // text
        m_hostAndPort = new Text(panel, SWT.BORDER);
        m_hostAndPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Read-only views show the configured server and lock the field. Otherwise the field
        // starts with the host from the memento, falling back to the full client's default.
        if (isRO()) {
            m_hostAndPort.setText(getReadOnlyServer());
            m_hostAndPort.setToolTipText("Connects to the KNIME Example Flow Server.");
        } else {
            m_hostAndPort.setText(getEnterpriseDefaultServer());
            m_hostAndPort.setToolTipText("Enter host and port to connect to.");
        }
        m_hostAndPort.setEditable(!isRO());
        m_hostAndPort.setEnabled(!isRO());
        // react to return
        m_hostAndPort.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(final KeyEvent ke) {
                // Pressing Enter in the host field connects directly, without going through the
                // button's label check.
                if (ke.keyCode == SWT.CR) {
                    connectToServer();
                }
            }
            @Override
            public void keyPressed(final KeyEvent ke) { }
        });

        // connect, disconnect button and label
        Composite statusPanel = new Composite(overall, SWT.NONE);
        // Three columns: the status label, which takes the spare width, then the connect button
        // and the refresh button.
        statusPanel.setLayout(new GridLayout(3, false));
        statusPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        m_status = new Label(statusPanel, SWT.NONE);
        m_status.setText("Status: not connected");
        m_status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        m_connectButton = new Button(statusPanel, SWT.PUSH);
        m_connectButton.setText(CONNECT_LABEL);
        m_connectButton.setToolTipText("Establishes a connection to the server.");
        m_connectButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The button text is the connection state: CONNECT_LABEL means nothing is
                // connected yet.
                if (m_connectButton.getText().equals(CONNECT_LABEL)) {
                    connectToServer();
                } else {
                    // The tree is emptied here first; disconnectFromServer repeats these two calls
                    // on the display thread as part of its reset.
                    m_viewer.setSelection(null);
                    m_viewer.setInput(null);
                    disconnectFromServer();
                }
            }
        });
        m_refresh = new Button(statusPanel, SWT.PUSH);
        // Disabled until a connection succeeds; connectToServer then enables it according to the
        // outcome.
        m_refresh.setEnabled(false);
        // The SWT image is an OS resource owned by this view, so the dispose listener frees it
        // together with the button.
        final Image refreshImage = IMG_REFRESH.createImage();
        m_refresh.setImage(refreshImage);
        m_refresh.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent e) {
                refreshImage.dispose();
            }
        });
        m_refresh.setToolTipText("Refresh 'Server Workflow Projects' view");
        m_refresh.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Ignored while disconnected; otherwise asks the current file system to reload its
                // cache.
                if (m_remoteFileSystem.get() == null) {
                    return;
                }
                m_remoteFileSystem.get().updateCache();
            }
        });

        //Create the tree viewer as a child of the composite parent.
        m_viewer = new TreeViewer(overall, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        m_viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The input set later is the root IFileStore returned by setNewRoot, or null to show an
        // empty tree.
        m_viewer.setContentProvider(new RemoteRepositoryContentProvider());
        m_viewer.setLabelProvider(new RemoteRepositoryLabelProvider());

        // Must exist before makeActions and the toolbar and menu code, which add its navigation
        // actions.
        m_drillDownAdapter = new DrillDownAdapter(m_viewer);
        // Actions are created before the context menu is hooked, because fillContextMenu adds
        // these same instances each time the menu opens.
        makeActions();
        hookContextMenu();
        IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();
        fillLocalToolBar(toolBarMgr);

        // Workspace resources dropped onto the tree go to the drop listener, which gets this view
        // so it can reach the server connection.
        m_viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE,
                new Transfer[]{ResourceTransfer.getInstance()},
                new RemoteRepositoryDropTargetListener(this));
        // Dragging server items out of the tree uses RemoteFileTransfer. The listener is also
        // registered with the transfer singleton, and dispose removes it again.
        m_dragger = new RemoteRepositoryDragTargetListener(m_viewer);
        m_viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE,
                new Transfer[]{RemoteFileTransfer.getInstance()},
                m_dragger);
        RemoteFileTransfer.getInstance().addDragSource(m_dragger);
    }

    /** Disconnects from the remote repository. */
    private void disconnectFromServer() {
        // Returning early when there is no connection makes repeated calls from the button, a
        // timer failure or a late connect do nothing.
        final KnimeRemoteFileSystem fSystem = getFileSystem();
        if (fSystem == null) {
            return;
        }
        // The shared reference is cleared and this view unsubscribes before the UI reset, so this
        // connection triggers no further tree refreshes.
        m_remoteFileSystem.set(null);
        fSystem.removeCacheUpdateListener(this);

        // syncExec lets this run from the timer thread or the connect worker as well as from the
        // UI thread. The caller waits until the tree, button, status and title are reset.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                m_viewer.setSelection(null);
                m_viewer.setInput(null);
                m_viewer.refresh();
                // Disposed only after the viewer input is null, so the refresh above no longer
                // reads from this file system.
                fSystem.dispose();
                m_connectButton.setText(CONNECT_LABEL);
                m_status.setText("Status: not connected");
                m_status.setToolTipText(null);
                // Restores the view's registered title in place of the server address that
                // setNewRoot put there.
                setPartName(getViewSite().getRegisteredName());
            }
        });
    }

    /** Connect to the server, user args from the dialog. */
    private void connectToServer() {
        // Blank input stops here before any widget state changes, so nothing has to be restored.
        if (m_hostAndPort.getText().trim().isEmpty()) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Can't connect",
                    "A hostname is required for connection");
            return;
        }
        // Both buttons stay disabled while the attempt runs; the finally block re-enables the
        // connect button in every outcome.
        m_connectButton.setEnabled(false);
        m_refresh.setEnabled(false);
        // The previous status, tooltip and input are kept so that a cancel can restore the old
        // display. statusMsg starts as the old status and is replaced only on success or failure.
        final String lastStatus = m_status.getText();
        final String lastStatusTooltip = m_status.getToolTipText();
        final Object lastStore = m_viewer.getInput();
        m_status.setText("Connecting...");
        String host = m_hostAndPort.getText();
        m_status.setToolTipText("Connecting to " + host + " ...");
        final String password;
        final String user;
        int retVal = 0;
        // A full client asks for credentials in a blocking dialog preset with the last user.
        // Read-only views use the fixed account constants and cannot cancel at this point.
        if (!this.isRO()) {
            LoginSWTDialog dlg = new LoginSWTDialog(null, m_user);
            dlg.setBlockOnOpen(true);
            retVal = dlg.open();
            password = dlg.getPassword();
            user = dlg.getUsername();
        } else {
            user = RO_USER;
            password = RO_PASSWD;
        }
        final String hostAndPort = host;
        // These holders are written by worker threads and read later on the display thread, so
        // atomic types carry the results across threads.
        final AtomicBoolean userCanceled = new AtomicBoolean(retVal == Window.CANCEL);
        final AtomicReference<String> statusMsg = new AtomicReference<String>(lastStatus);
        final AtomicReference<String> statusToolTip = new AtomicReference<String>(lastStatusTooltip);
        final AtomicReference<IFileStore> newInput = new AtomicReference<IFileStore>(null);
        final AtomicReference<String> errMsg = new AtomicReference<String>(null);
        try {
            // A cancelled login skips the attempt entirely; the finally block still runs and
            // restores the previous state.
            if (!userCanceled.get()) {
                // busyCursorWhile runs the runnable outside the UI thread with a busy cursor and,
                // after a delay, a progress dialog whose cancel button sets the monitor's
                // cancelled flag.
                PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                    @Override
                    public void run(final IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                        // Sixty work units match the sixty polls below, one unit for each half
                        // second.
                        monitor.beginTask("Connecting to " + hostAndPort + " ...", 60);
                        // Lock and flag that decide who owns a connection once it completes.
                        // Either the poll loop accepts it, or, once the flag is set, the worker
                        // tears it down itself. Both sides check and act inside synchronized
                        // (abandoned), so a store is never both accepted and disconnected.
                        final AtomicBoolean abandoned = new AtomicBoolean(false);
                        // connect in a separate thread, poll for the result or a cancel request
                        Thread connectThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Blocks for the network round trip. On success the new file
                                    // system is already installed in m_remoteFileSystem and the
                                    // title shows its address.
                                    IFileStore store = setNewRoot(hostAndPort, user, password);
                                    synchronized (abandoned) {
                                        if (!abandoned.get()) {
                                            newInput.set(store);
                                            return;
                                        }
                                    }
                                    // The attempt was given up meanwhile, so the late connection is removed again.
                                    disconnectFromServer();
                                } catch (Throwable t) {
                                    // Failure path: builds the status text from the exception
                                    // message, or a generic text when the message is null. errMsg
                                    // is set before the monitor is cancelled, so the poll loop can
                                    // tell a failure from a user cancel.
                                    String msg = (t.getMessage() != null ? t.getMessage() : "connection failed!");
                                    statusMsg.set("Status: " + msg);
                                    statusToolTip.set(statusMsg.get());
                                    errMsg.set("Could not connect to KNIME Server on " + hostAndPort
                                            + " with user '" + user + "'");
                                    LOGGER.error(errMsg + ", reason: " + KnimeRemoteFileSystem.getCauseMessage(t), t);
                                    newInput.set(null);
                                    // Marking the monitor canceled makes the poll loop below stop
                                    // at its next check instead of waiting out the full 30
                                    // seconds. The loop then reports the error instead of a user
                                    // cancel.
                                    monitor.setCanceled(true);
                                }
                            }
                        };
                        connectThread.start();
                        // Polls up to 60 times at 500 ms, about 30 seconds. The do-while
                        // decrements only after a full pass, so n reaches 0 only when every poll
                        // ran without a break; success or cancel breaks with n of at least 1.
                        // Example: success seen on the third poll leaves n at 58.
                        int n = 60;
                        do {
                            // A cancelled monitor means either that the user pressed cancel or
                            // that the worker reported a failure.
                            if (monitor.isCanceled()) {
                                synchronized (abandoned) {
                                    // A store that arrived just before the cancel was noticed is
                                    // still accepted, because breaking here leaves it in newInput.
                                    if (newInput.get() != null) {
                                        break;
                                    }
                                    abandoned.set(true);
                                }
                                // A failed connect also cancels the monitor; only a real cancel skips the error.
                                userCanceled.set(errMsg.get() == null);
                                newInput.set(null);
                                break;
                            }
                            if (newInput.get() != null) {
                                break;
                            }
                            Thread.sleep(500);
                            monitor.worked(1);
                        } while (--n > 0);
                        // After a timeout nothing was accepted. Marking the attempt abandoned
                        // makes a connection that still completes later disconnect itself.
                        synchronized (abandoned) {
                            if (newInput.get() == null) {
                                abandoned.set(true);
                            }
                        }
                        monitor.done();
                        // On success the user becomes the dialog default for the next login, and
                        // saveState stores it.
                        if (newInput.get() != null) {
                            statusMsg.set("Status: connected as '" + user + "'");
                            statusToolTip.set("Status: connected to " + hostAndPort);
                            m_user = user; // remember user as default for next time
                        } else if (n == 0) {
                            errMsg.set("Could not connect to KNIME Server on " + hostAndPort
                                                    + " with user '" + user + "'. Connection timed out.");
                        }
                    }
                });
            } // else nothing to be done there
        } catch (InvocationTargetException e1) {
            // Returning from a catch block still runs the finally block, so the UI is reset even
            // when the runnable throws or is interrupted.
            return;
        } catch (InterruptedException e1) {
            return;
        } finally {
            // runs always
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    m_status.setText(statusMsg.get());
                    m_status.setToolTipText(statusToolTip.get());
                    if (!userCanceled.get()) {
                        m_viewer.setSelection(null);
                        // After a failure newInput is null, which empties the tree.
                        m_viewer.setInput(newInput.get());
                        m_viewer.refresh();
                        if (errMsg.get() != null) {
                            showMessage(MessageDialog.ERROR, errMsg.get());
                        }
                        m_refresh.setEnabled(newInput.get() != null);
                    } else {
                        m_refresh.setEnabled(lastStore != null);
                    }
                    // The button label follows the outcome and so decides what the next click
                    // does.
                    if (newInput.get() != null) {
                        m_connectButton.setText(DISCONNECT_LABEL);
                    } else {
                        m_connectButton.setText(CONNECT_LABEL);
                    }
                    m_connectButton.setEnabled(true);
                }
            });
        }
    }

    private IFileStore setNewRoot(final String hostAndPort, final String user, final String passwd) throws Exception {
        // Any existing connection is detached and disposed before parsing, so after a failed call
        // the view has no connection at all.
        final KnimeRemoteFileSystem oldfs = m_remoteFileSystem.getAndSet(null);
        if (oldfs != null) {
            oldfs.removeCacheUpdateListener(this);
            oldfs.dispose();
        }
        String host = null;
        String port = null;
        // Splits at the first colon: "srv:8080" gives host "srv" and port "8080", while "srv"
        // alone gives port "0" and a log line about the default port. Everything after the first
        // colon must parse as an int, so "srv:" or "a:b:c" throws NumberFormatException.
        final int colIdx = hostAndPort.indexOf(':');
        if (colIdx < 0) {
            host = hostAndPort;
            LOGGER.info("Using default server port");
            port = "0";
        } else {
            host = hostAndPort.substring(0, colIdx);
            port = hostAndPort.substring(colIdx + 1);
        }
        Integer p = null;
        try {
            p = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            LOGGER.error("Invalid port number (" + port + ").");
            // Rethrown so that the connect worker's failure path reports it.
            throw nfe;
        }
        IFileStore result = null;
        final KnimeRemoteFileSystem newSystem = new KnimeRemoteFileSystem();
        try {
            // The address is rebuilt from the parsed number, so "srv:08080" is passed on as
            // "srv:8080".
            newSystem.setRemoteLocation(host + ":" + p, user);
            newSystem.setPassword(passwd);
            final IPath path = new Path("/");
            // The root store "/" becomes the viewer input.
            result = newSystem.getStore(path);
        } catch (Throwable t) {
            // Takes the message from the cause when there is one. An UnknownHostException becomes
            // an "Unknown server" text, an empty or null message becomes "<no details>", and the
            // original throwable stays attached as the cause.
            Throwable e = t;
            if (t.getCause() != null) {
                e = t.getCause();
            }
            String msg = "<no details>";
            if (e instanceof UnknownHostException) {
                msg = "Unknown server: " + e.getMessage();
            } else if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                msg = e.getMessage();
            }
            throw new Exception(msg, t);
        }
        // Registered only after the root store was obtained, so a failed setup leaves no listener
        // or reference behind.
        newSystem.addCacheUpdateListener(this);
        m_remoteFileSystem.set(newSystem);
        // The part name is a widget update and so runs on the display thread. The reference is
        // read again there because a disconnect may have cleared it in the meantime.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                KnimeRemoteFileSystem knimeRFS = m_remoteFileSystem.get();
                if (knimeRFS != null) {
                    setPartName(knimeRFS.getServerAddress());
                }
            }
        });
        return result;
    }

    /** Name shows in view header.
     * @return The name of the view.
     */
    public String getPartName() {
        // Three titles: a fixed one while disconnected, a fixed one for read-only connections, and
        // otherwise the server address.
        KnimeRemoteFileSystem fs = getFileSystem();
        if (fs == null) {
            return "Server Workflow Projects";
        }
        if (isRO()) {
            return "KNIME Example Flow Server";
        }
        return fs.getServerAddress();
    }

    /** Invoked by file system listeners when an update was checked. Will update
     * the tree.
     * @param fileStoreName The file that has changed. Ignored.
     * {@inheritDoc} */
    @Override
    public void infoChanged(final String fileStoreName) {
        // Called by the file system, possibly outside the UI thread, so the work is queued on the
        // display thread without blocking the caller. The disposed check covers notifications that
        // arrive after the view has closed.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!m_viewer.getControl().isDisposed()) {
                    if (getFileSystem() != null) {
                        m_viewer.refresh();
                        // A pending selection is consumed once: getAndSet(null) makes it apply
                        // only to the first refresh after it was requested.
                        IFileStore sel = m_selectItemAfterUpdate.getAndSet(null);
                        if (sel != null) {
                            m_viewer.setSelection(new StructuredSelection(sel), true);
                        }
                    } else {
                        // A notification that arrives after a disconnect clears the tree instead
                        // of refreshing stale content.
                        m_viewer.setSelection(null);
                        m_viewer.setInput(null);
                        m_viewer.refresh();
                    }
                }
            }
        });
    }

    /** Called from upload action (which will select the new item) or from a
     * directory creation (which will select the newly created item).
     * @param selItem The item that will be selected after the next update.
     */
    public void setSelectedNewServerItem(final IFileStore selItem) {
        // Only one pending item is kept; a second call before the next update replaces the first.
        m_selectItemAfterUpdate.set(selItem);
    }

    /** Get a store in this server with given path. Return null if not connected
     * to a server.
     * @param path The path to the store to be created.
     * @return The server file or null if no such file can be created (no connection,
     * path is invalid).
     */
    public IFileStore getRemoteStore(final IPath path) {
        KnimeRemoteFileSystem fSystem = m_remoteFileSystem.get();
        if (fSystem == null) {
            return null;
        }
        return fSystem.getStore(path);
    }

    private void hookContextMenu() {
        // setRemoveAllWhenShown empties the menu before every opening, so fillContextMenu rebuilds
        // it each time from the current selection and connection.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(final IMenuManager manager) {
                RemoteRepositoryView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(m_viewer.getControl());
        m_viewer.getControl().setMenu(menu);
        // Registering with the site lets other plug-ins add their contributions into the menu's
        // "additions" group.
        getSite().registerContextMenu(menuMgr, m_viewer);
    }

    /**
     * Toolbar order: the filter combo, collapse all, collapse selected, expand selected,
     * drill-down navigation, and in full-client mode a server info button.
     */
    private void fillLocalToolBar(final IToolBarManager manager) {
        /* Add a drag down item for selection of the active
         * filter. */
        m_toolbarFilterCombo = new ViewFilterItem(m_viewer);
        manager.add(m_toolbarFilterCombo);
        manager.add(new Separator());
        Action collAll = new CollapseAllAction(m_viewer);
        collAll.setToolTipText("Collapses the entire tree");
        collAll.setImageDescriptor(
                ImageRepository.getImageDescriptor(ImageRepository.SharedImages.CollapseAll));
        manager.add(collAll);

        Action coll = new CollapseAction(m_viewer);
        coll.setToolTipText("Collapses the selected element");
        coll.setImageDescriptor(IMG_COLL);
        manager.add(coll);

        Action exp = new ExpandAction(m_viewer);
        exp.setToolTipText("Expands fully the selected element");
        exp.setImageDescriptor(IMG_EXP);
        manager.add(exp);
        manager.add(new Separator());
        m_drillDownAdapter.addNavigationActions(manager);
        manager.add(new Separator());
        if (!isRO()) {
            /* Adds an information button to obtain knime version... */
            Action info = new ShowInfoAction(m_viewer);
            info.setToolTipText("Shows server version and info");
            info.setImageDescriptor(IMG_INFO);
            info.setEnabled(true);
            manager.add(info);
        }
    }

    private void fillContextMenu(final IMenuManager manager) {
        // Without a connection only the placeholder entry is shown, and the navigation entries
        // below are skipped.
        if (m_remoteFileSystem.get() == null) {
            manager.add(m_infoItem);
            return;
        }
        IStructuredSelection selection =
                (IStructuredSelection)m_viewer.getSelection();
        // More than one selected item uses the multi-selection rules; otherwise the single
        // element, or no element, picks the menu.
        if (selection.size() > 1) {
            fillContextMenuMultiSelection(selection, manager);
        } else {
            Object obj = selection.getFirstElement();
            // Selected elements that are not file stores get no menu entries at all, not even the
            // navigation items.
            if (obj != null && !(obj instanceof IFileStore)) {
                return;
            } else {
                if (obj == null) {
                    // With nothing selected the menu acts on the server root, whose info decides
                    // whether the deep flow permission action is enabled.
                    KnimeRemoteFileStore root =
                        (KnimeRemoteFileStore)getFileSystem().getStore(new Path("/"));
                    addNoSelectionContextMenu(manager, root.fetchInfo());
                } else {
                    IFileStore file = (IFileStore)obj;
                    IFileInfo fileInfo = file.fetchInfo();
                    // The info types are tested in this order and the first match wins. A store
                    // with any other info gets the no-selection menu with null info, which
                    // disables the deep flow permission action.
                    if (fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
                        addWorkflowExecInstanceContextMenu(manager, (KnimeRemoteWorkflowInMem)obj, (KnimeRemoteWorkflowInMemInfo)fileInfo);
                    } else if (fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
                        addWorkflowScheduleInstanceContextMenu(manager, (KnimeRemoteWorkflowScheduledInfo)fileInfo);
                    } else if (fileInfo instanceof KnimeRemoteWorkflowInfo) {
                        addWorkflowContextMenu(manager, (KnimeRemoteWorkflowInfo)fileInfo);
                    } else if (fileInfo instanceof KnimeRemoteGroupInfo) {
                        addWorkflowGroupContextMenu(manager, (KnimeRemoteGroupInfo)fileInfo);
                    } else {
                        addNoSelectionContextMenu(manager, null);
                    }
                }
            }
        }

        manager.add(new Separator());
        m_drillDownAdapter.addNavigationActions(manager);
        // Other plug-ins can contribute there actions here
        manager.add(new Separator("additions"));
    }

    /**
     * The enabled state of every added action is set here on each opening, because these action
     * objects are shared with other menus and would otherwise keep the state from the last menu
     * shown. Upload, rename and delete need a writable item and a full client; download needs only
     * read permission; meta information is always enabled.
     */
    private void addWorkflowContextMenu(final IMenuManager manager,
            final KnimeRemoteWorkflowInfo fileInfo) {
        manager.add(m_openExecuteDialog);
        manager.add(new Separator());
        manager.add(m_mkdir);
        manager.add(m_downloadFlow);
        manager.add(m_uploadFlow);
        manager.add(new Separator());
        manager.add(m_rename);
        manager.add(m_delete);
        manager.add(m_metaInfo);
        // The permission entry appears only when the server reports rights management.
        if (m_remoteFileSystem.get().hasRightsManagement()) {
            manager.add(new Separator());
            manager.add(m_changeFlowPermAction);
            m_changeFlowPermAction.setEnabled(!isRO());
        }
        m_openExecuteDialog.setEnabled(fileInfo.isExecutable() && !isRO());
        m_mkdir.setEnabled(!isRO());
        m_downloadFlow.setEnabled(fileInfo.can(Permission.Right.READ));
        m_uploadFlow.setEnabled(!fileInfo.isReadOnly() && !isRO());
        m_rename.setEnabled(!fileInfo.isReadOnly() && !isRO());
        m_delete.setEnabled(!fileInfo.isReadOnly() && !isRO());
        m_metaInfo.setEnabled(true);
    }

    /**
     * For groups, enablement depends on the read-only flag alone, except for the deep flow
     * permission action, which also needs read permission on the group.
     */
    private void addWorkflowGroupContextMenu(final IMenuManager manager,
            final KnimeRemoteGroupInfo fileInfo) {
        manager.add(new Separator());
        manager.add(m_mkdir);
        manager.add(m_uploadFlow);
        manager.add(new Separator());
        manager.add(m_rename);
        manager.add(m_delete);
        manager.add(new Separator());
        if (m_remoteFileSystem.get().hasRightsManagement()) {
            MenuManager subPerms = new MenuManager("Permissions");
            manager.add(subPerms);
            subPerms.add(m_changeGroupPermAction);
            subPerms.add(m_changeRecFlowPermAction);
            m_changeGroupPermAction.setEnabled(!isRO());
            m_changeRecFlowPermAction.setEnabled(!isRO()
                    && fileInfo.can(Permission.Right.READ));
        }
        m_mkdir.setEnabled(!isRO());
        m_uploadFlow.setEnabled(!isRO());
        m_rename.setEnabled(!isRO());
        m_delete.setEnabled(!isRO());
    }

    /**
     * canSave is queried from the running job only in full-client mode. A FileSystemCoreException
     * from that query disables saving instead of breaking the menu.
     */
    private void addWorkflowExecInstanceContextMenu(
            final IMenuManager manager, final KnimeRemoteWorkflowInMem file,
            final KnimeRemoteWorkflowInMemInfo fileInfo) {
        boolean canSave = false;
        try {
            if (!isRO()) {
                canSave = file.canSave();
            }
        } catch (FileSystemCoreException e) {
            canSave = false;
        }
        manager.add(m_saveFlow);
        manager.add(m_cancelFlow);
        manager.add(m_resetFlow);
        manager.add(m_delete);
        manager.add(m_showNodeMsg);
        m_saveFlow.setEnabled(canSave);
        // Cancel is offered only while the job is executing.
        m_cancelFlow.setEnabled(fileInfo.isExecuting() && !isRO());
        m_resetFlow.setEnabled(!isRO());
        m_delete.setEnabled(!isRO());
        m_showNodeMsg.setEnabled(fileInfo.hasMessages());
        // One message action serves every job, so it receives the current job's info each time the
        // menu opens.
        m_showNodeMsg.setWorkflowInfo(fileInfo);
    }

    /**
     * Scheduled jobs offer only deletion and the schedule details; the details action is always
     * enabled and receives this entry's info.
     */
    private void addWorkflowScheduleInstanceContextMenu(final IMenuManager manager,
            final KnimeRemoteWorkflowScheduledInfo fileInfo) {
        manager.add(m_delete);
        manager.add(m_showSchedMsg);
        m_delete.setEnabled(!isRO());
        m_showSchedMsg.setEnabled(true);
        m_showSchedMsg.setWorkflowInfo(fileInfo);
    }

    /**
     * fileInfo may be null when the item type is unknown; then the deep flow permission action is
     * disabled, while the group permission action still follows the read-only flag.
     */
    private void addNoSelectionContextMenu(final IMenuManager manager,
            final AKnimeRemoteFileInfo fileInfo) {
        m_mkdir.setEnabled(!isRO());
        m_uploadFlow.setEnabled(!isRO());
        manager.add(m_mkdir);
        manager.add(m_uploadFlow);
        manager.add(new Separator());
        if (m_remoteFileSystem.get().hasRightsManagement()) {
            MenuManager subPerms = new MenuManager("Permissions");
            manager.add(subPerms);
            subPerms.add(m_changeGroupPermAction);
            subPerms.add(m_changeRecFlowPermAction);
            m_changeRecFlowPermAction.setEnabled(!isRO()
                   && fileInfo != null
                   && fileInfo.can(Permission.Right.READ));
            m_changeGroupPermAction.setEnabled(!isRO());
        }
    }


    /**
     * Several items can only be deleted together when every one is a running job
     * (KnimeRemoteWorkflowInMem). The first item of another type stops the scan, and the inert
     * hint entry is shown instead. Example: two jobs plus one group shows the hint.
     */
    private void fillContextMenuMultiSelection(final IStructuredSelection selection, final IMenuManager manager) {
        boolean jobsOnly = true;
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            Object sel = iter.next();
            if (!(sel instanceof KnimeRemoteWorkflowInMem)) {
                jobsOnly = false;
                break;
            }
        }
        if (jobsOnly) {
            manager.add(m_delete);
            m_delete.setEnabled(!isRO());
        } else {
            manager.add(m_badMultSel);
        }
    }

    /**
     * Creates each action once per view. The context menu builders reuse these instances and set
     * their enabled state on every opening. Some actions receive the view itself, others only the
     * viewer.
     */
    private void makeActions() {
        m_openExecuteDialog = new OpenExecuteDialogAction(this);
        // Placeholder entries with an empty run(); they only carry text telling the user what to
        // do.
        m_infoItem = new Action() { @Override public void run() { } };
        m_infoItem.setText("Connect to server first");
        m_infoItem.setToolTipText("Enter 'server:port' and repository name and click 'connect'");
        m_badMultSel = new Action() { @Override public void run() { } };
        m_badMultSel.setText("Select multiple workflow jobs only");
        m_badMultSel.setToolTipText("Select one item only or select multiple workflow jobs");
        m_showNodeMsg = new ShowNodeMsgAction(m_viewer);
        m_showSchedMsg = new ShowNodeScheduleInfoAction(m_viewer);
        m_cancelFlow = new CancelWorkflowAction(m_viewer);
        m_resetFlow = new ResetWorkflowAction(m_viewer);
        m_saveFlow = new SaveFlowInMemAction(this);
        m_metaInfo = new OpenMetaInfoDialogAction(m_viewer);
        m_metaInfo.setText("Show Meta Information...");
        m_metaInfo.setImageDescriptor(IMG_META_INFO);

        m_downloadFlow = new DownloadWorkflowAction(m_viewer);
        m_uploadFlow = new UploadWorkflowAction(this, null, null);
        m_uploadFlow.setText("Upload Workflow...");
        m_uploadFlow.setToolTipText(
                "Stores a local workflow in the selected"
                + "workflow group");
        m_uploadFlow.setImageDescriptor(IMG_UPLOAD);
        m_mkdir = new MkdirAction(this);
        m_mkdir.setText("New Workflow Group...");
        m_mkdir.setToolTipText("Creates a new Workflow Group");
        m_mkdir.setImageDescriptor(IMG_WF_GROUP_NEW);

        m_delete = new DeleteWorkflowAction(m_viewer);
        m_delete.setText("Delete");
        m_delete.setToolTipText("Deletes the selected workflow or group on the server");
        m_delete.setImageDescriptor(IMG_DELETE);
        m_rename = new RenameWorkflowAction(this);
        m_rename.setText("Rename...");
        m_rename.setToolTipText("Renames the selected workflow");
        m_rename.setImageDescriptor(IMG_RENAME);

        m_changeFlowPermAction = new PermissionsSingleFlowAction(m_viewer);
        m_changeFlowPermAction.setText("Permissions...");
        m_changeFlowPermAction.setImageDescriptor(IMG_PERM);
        m_changeFlowPermAction.setToolTipText("Changes the access permissions on the flow");

        m_changeGroupPermAction = new PermissionsGroupAction(m_viewer);
        m_changeGroupPermAction.setText("On Workflow Group(s) ...");
        m_changeGroupPermAction.setImageDescriptor(IMG_PERM);
        m_changeGroupPermAction.setToolTipText("Changes the permissions on the selected group and "
                + "- if desired - on all sub groups contained.");
        m_changeRecFlowPermAction = new PermissionsDeepFlowsAction(m_viewer);
        m_changeRecFlowPermAction.setText("On all Flows Contained ...");
        m_changeRecFlowPermAction.setImageDescriptor(IMG_PERM);
        m_changeRecFlowPermAction.setToolTipText(
                "Changes the permissions on all flows in the "
                + "selected group and in all sub groups");

        m_showLogFile = new ShowLogFileAction(m_viewer);
        m_showLogFile.setText("Show Log File");
        m_showLogFile.setToolTipText("Downloads the log file from the latest flow execution");
        m_showLogFile.setImageDescriptor(IMG_SHOW_LOG);
        m_showOutFile = new ShowStdOutFileAction(m_viewer);
        m_showOutFile.setText("Show Output File");
        m_showOutFile.setToolTipText("Downloads the standard output file from the latest flow execution");
        m_showOutFile.setImageDescriptor(IMG_SHOW_OUT);
        m_showErrFile = new ShowStdErrFileAction(m_viewer);
        m_showErrFile.setText("Show Error Output File");
        m_showErrFile.setToolTipText("Downloads the std error output file from the latest flow execution");
        m_showErrFile.setImageDescriptor(IMG_SHOW_ERR);
    }

    /** Helper that prompts an error dialog.
     * @param kind On of the "kind" constants in the <code>MessageDialog</code>.
     * The only supported kinds at the time are ERROR, WARNING, INFORMATION, and,
     * QUESTION.
     * @param message The message shown.
     */
    private void showMessage(final int kind, final String message) {
        // Dialogs are parented to the tree's shell. Only the four kinds below are handled; any
        // other kind throws IllegalArgumentException.
        Shell parent = m_viewer.getControl().getShell();
        String title = "Server Workflow Projects";
        switch(kind) {
        case MessageDialog.ERROR:
        {
            MessageDialog.openError(parent, title, message);
        } break;
        case MessageDialog.INFORMATION:
        {
            MessageDialog.openInformation(parent, title, message);
        } break;
        case MessageDialog.QUESTION:
        {
            MessageDialog.openQuestion(parent, title, message);
        } break;
        case MessageDialog.WARNING:
        {
            MessageDialog.openWarning(parent, title, message);
        } break;
        default:
            throw new IllegalArgumentException("Unsupported dialog type: "
                    + kind);
        }
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        // Focus goes to the tree control.
        m_viewer.getControl().setFocus();
    }

    private String getReadOnlyServer() {
        // The system property, when set, replaces the built-in default server.
        return System.getProperty(RO_SERVER_PROP, RO_SERVER_DEFAULT);
    }

    private String getEnterpriseDefaultServer() {
        // Order of preference: the host saved in the memento, then "localhost" when no full client
        // exists, then the full client's default server.
        if (m_savedHost != null && !m_savedHost.isEmpty()) {
            return m_savedHost;
        }
        if (m_fullClient == null) {
            return "localhost";
        } else {
            return m_fullClient.getDefaultServer();
        }
    }

    /** Save memento. */
    @Override
    public void saveState(final IMemento memento) {
        // Stores the host as currently typed, even if it was never connected, and the user from
        // the last successful login or the initial default.
        memento.putString(MEM_KEY_HOST, m_hostAndPort.getText());
        memento.putString(MEM_KEY_USER, m_user);
    }

    /** Load memento. {@inheritDoc} */
    @Override
    public void init(final IViewSite site, final IMemento memento) throws PartInitException {
        // The workbench calls init before createPartControl, so m_savedHost is already set when
        // the host field is filled. Missing or empty memento values leave the defaults set earlier
        // in place.
        super.init(site, memento);
        if (memento != null) {
            String host = memento.getString(MEM_KEY_HOST);
            if (host != null && !host.isEmpty()) {
                m_savedHost = host;
            }
            String user = memento.getString(MEM_KEY_USER);
            if (user != null && !user.isEmpty()) {
                m_user = user;
            }
        }
    }
}

package com.talbetia.enterprise.client.filesystem.util;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.AKnimeUploadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.util.FileUtil;

/**
 * A simple command line application which uploads workflows to the given server.
 *
 */
public class WorkflowUploadApplication implements IApplication {

    /**
     * Size of both the copy buffer and the pipe buffer, 64 KiB.
     */
    private static final int BUFFSIZE = 1024 * 64;

    /**
     * Creates a new workflow with the contents read from the given input stream on the given destination with the given
     * permissions.
     * @param zippedWorkflow A zipped workflows. Has to be a valid workflow.
     * @param destination Destination store pointing to a remote resource. Has to be a workflow group or a non existing
     *  workflow (for which only the parent group has to exist)
     * @param permissions Permissions which should be assigned to that workflow. If <code>null</code> the default user
     *  permissions are assigned
     * @throws IOException
     * @throws CoreException
     */
    public static void uploadWorkflow(final InputStream zippedWorkflow, final KnimeRemoteFileStore destination,
            final WorkflowPermission permissions) throws IOException, CoreException {
        // Permissions are set before any bytes are written; null selects the user's default
        // permissions. The input stream is not closed here; the caller owns it.
        AKnimeUploadStream out = destination.openOutputStream(0, null);
        try {
            out.setPermissions(permissions);
            byte[] buffer = new byte[BUFFSIZE];
            int read;
            // Copies until end of stream; the stream must hold a valid zipped workflow.
            while ((read = zippedWorkflow.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // A failed copy cancels the upload, which releases it without storing the partial workflow.
            try {
                out.cancel();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
        out.close();
    }

    /**
     * Creates a new workflow on the given destination with the files contained in the given directory. All files are
     * zipped without a progress monitor.
     * @param workflowDir Directory on the local filesystem containing an existing workflow
     * @param destination Destination store pointing to a remote resource. Has to be a workflow group or a non existing
     *  workflow (for which only the parent group has to exist)
     * @param permissions Permissions which should be assigned to that workflow. If <code>null</code> the default user
     *  permissions are assigned
     * @throws IOException
     * @throws CoreException
     * @throws InterruptedException
     */
    public static void uploadWorkflow(final File workflowDir, final KnimeRemoteFileStore destination,
            final WorkflowPermission permissions) throws IOException, CoreException, InterruptedException {
        // The zip is produced on a second thread and consumed here through a pipe of BUFFSIZE
        // bytes. Writing and reading a pipe on one thread would block forever once its buffer is
        // full.
        final PipedInputStream in = new PipedInputStream(BUFFSIZE);
        final PipedOutputStream out = new PipedOutputStream(in);
        final ZipOutputStream zipOut = new ZipOutputStream(out);

        Thread t = new Thread("Workflow uploader") {
            public void run() {
                try {
                    FileUtil.zipDir(zipOut, Collections.singleton(workflowDir), FileUtil.ZIP_INCLUDEALL_FILTER, null);
                    // Closing the zip stream closes the pipe, which gives the reader its end of
                    // stream.
                    zipOut.close();
                } catch (IOException ex) {
                    // On failure the pipe is left unclosed; the reader then gets an IOException
                    // from the pipe once this thread has ended.
                    ex.printStackTrace();
                } catch (CanceledExecutionException e) {
                    // should not happen.
                }
            };
        };
        t.start();

        try {
            uploadWorkflow(in, destination, permissions);
        } finally {
            in.close();
        }
        // Waits for the zipping thread so it has finished before the method returns.
        t.join();
    }

    /**
     * Uploads a workflow from the local directory to the given server URI. If the URI points to an existing workflow
     * group the given directory is interpreted as a workflow and correspondingly uploaded into the workflow group. If
     * the URI points to nothing existing the workflow is created with the given path.
     * @param workflowDir Directory on the local filesystem containing an existing workflow
     * @param uri A non null URI of the server pointing either to a workflow group or a non existing workflow.
     * @throws Exception If the upload fails, this is for example an IOException or a CoreException
     */
    public static void uploadWorkflow(final File workflowDir, final URI uri) throws Exception {
        // Only an existing directory is accepted; its name becomes the workflow name when
        // uploading into a group.
        if (!workflowDir.isDirectory()) {
            throw new FileNotFoundException("Directory '" + workflowDir + "' is not an existing directory");
        }
        // extract username and password
        String userInfo = uri.getUserInfo();
        if (userInfo == null) {
            throw new IOException("No username in server URI provided");
        }
        String userName;
        String password;
        // Same user info rule as the download application: a ':' after at least one character
        // splits off the password, otherwise the password is empty.
        int index = userInfo.indexOf(':');
        if (index > 0) {
            userName = userInfo.substring(0, index);
            password = userInfo.substring(index + 1);
        } else {
            userName = userInfo;
            password = "";
        }
        // A missing port becomes 0 in the knimefs host:port string.
        int port = uri.getPort() == -1 ? 0 : uri.getPort();

        KnimeRemoteFileSystem fs = null;
        try {
            // create a KNIME Server file system
            fs = new KnimeRemoteFileSystem();

            if ("knimefs".equals(uri.getScheme())) {
                // set the file system to point to the correct server and login
                fs.setRemoteLocation(uri.getHost() + ":" + port, userName);
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                // TODO: there should be an easier way to access the tomee ejb endpoint...
                String serverAddress =
                    uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? (":" + uri.getPort()) : "")
                            + "/tomee/ejb";
                fs.setRemoteLocation(serverAddress, userName);
            }

            IStatus status = fs.setPassword(password, null);
            if (!status.isOK()) {
                throw new IOException("Could not connect to workflow server at " + uri + ": "
                        + status.getException().getMessage());
            }

            // update the cache to make sure it is not outdated so that the authentication state is correctly updated
            fs.updateCache(true);

            IPath path = new Path(uri.getPath());
            KnimeRemoteFileStore destination = (KnimeRemoteFileStore)fs.getStore(path);
            AKnimeRemoteFileInfo info = destination.fetchInfo();
            // An existing group receives the workflow under the directory name; any other existing
            // item is rejected. A path that does not exist is used as the workflow path itself.
            if (info.exists()) {
                if (info instanceof KnimeRemoteGroupInfo) {
                    // append name of dir to path object and upload into the group
                    path = path.append(workflowDir.getName());
                    destination = (KnimeRemoteFileStore)fs.getStore(path);
                } else {
                    throw new IllegalArgumentException("A workflow named '" + uri.getPath()
                        + "' already exists on the server");
                }
            }
            // Same pipe-and-thread arrangement as the File-and-store overload, here with default
            // permissions.
            final PipedInputStream in = new PipedInputStream(BUFFSIZE);
            final PipedOutputStream out = new PipedOutputStream(in);
            final ZipOutputStream zipOut = new ZipOutputStream(out);

            Thread t = new Thread("Workflow uploader") {
                public void run() {
                    try {
                        FileUtil.zipDir(zipOut, Collections.singleton(workflowDir), FileUtil.ZIP_INCLUDEALL_FILTER,
                                null);
                        zipOut.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (CanceledExecutionException e) {
                        // should not happen.
                    }
                };
            };
            t.start();

            try {
                uploadWorkflow(in, destination, null);
            } finally {
                in.close();
            }
            t.join();

        } finally {
            if (fs != null) {
                // Disposed on every path, including failed logins and rejected destinations.
                fs.dispose();
            }
        }
    }

    private static void printUsage() {
        System.err.println("Usage: WorkflowUploadApplication uri workflowDir");
        System.err.println("\tworkflowDir: workflow directory in the local file system");
        System.err.println("\turi: an URI pointing to the server.");
        System.err.println("\t\tfor server 3.x use knimefs://<user>[:<password>]@<host>[:<port>]/path");
        System.err
                .println("\t\tfor server 4.x use http://<user>[:<password>]@<host>[:<port>]/path (you can also use https if enabled in the server)");
        System.err.println("\t\tif the path is an existing workflow group the workflow will be stored in the group");
        System.err
                .println("\t\tif the path does not exist the workflows will be uploaded with this name, intermediate workflows groups will be created");
    }

    @Override
    public Object start(final IApplicationContext context) throws Exception {

        // parse command line
        String[] args = (String[])context.getArguments().get(
                IApplicationContext.APPLICATION_ARGS);
        // A wrong argument count prints usage and still exits with EXIT_OK. Argument order is uri,
        // then workflow directory.
        if (args.length != 2) {
            printUsage();
            return IApplication.EXIT_OK;
        }

        File workflowDir = new File(args[1]);
        // The URI is parsed by the download application's encodeUri.
        uploadWorkflow(workflowDir, WorkflowDownloadApplication.encodeUri(args[0]));
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {

    }
}

package com.talbetia.enterprise.server.rest.api;

import com.talbetia.enterprise.client.filesystem.util.WorkflowDownloadApplication;
import com.talbetia.enterprise.server.rest.client.filehandling.RepositoryClient;
import com.talbetia.enterprise.server.rest.client.filehandling.UploadClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.util.FileUtil;
import org.knime.core.util.KnimeFileUtil;

/**
 * This class uploads a local workflow, workflow group or file to a server.
 */
public class UploadApplication implements IApplication {

    /**
     * Pipe buffer of 1 << 16 = 65536 bytes. The zipping thread blocks once this many bytes are
     * waiting unread.
     */
    private static final int BUFFSIZE = 1 << 16;

    /**
     * Passed unchanged to both the RepositoryClient and the UploadClient.
     */
    private static final int CONNECTION_TIMEOUT = 60000;

    /**
     * Appended after the remote path, so the upload goes to the item's data endpoint.
     */
    private static final String FILE_UPLOAD = ":data";

    /**
     * Inserted between the base REST URI and the remote path when building the upload URI.
     */
    private static final String REST_VERSION = "/v4/repository";

    /**
     * Prints a bad usage message on standard error.
     */
    private static void printUsage() {
        PrintStream err = Objects.requireNonNull(System.err);
        err.println("Usage: WORKFLOW_UPLOADER <path> <uri> <destination>");
        err.println("\tpath: path to the local workflow directory to upload");
        err.println("\turi: the base REST URI to the repository of the server");
        err.println("\t\t use http://<user>:<password>@<server>/knime/rest (you can also use https if enabled in the server)");
        err.println("\tdestination: the remote path to a workflow group to upload the workflow/workflow group/file (starts with '/'");
        err.println("\t\tif the destination does not exist the workflo wgroup and the intermediate workflow groups will be created");
        err.println("\t\tif there is already an object with the same name in the destination, it will be overwritten if it has the same type (workflows will overwrite workflows etc), or else nothing happens.");

    }

    @Override
    public Object start(final IApplicationContext context) throws Exception {
        // Exactly three arguments are expected: local path, base URI and remote destination.
        String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // With no arguments or a wrong count, only the usage is printed and nothing is uploaded.
        if ((args == null) || (args.length != 3)) {
            printUsage();
            return EXIT_OK;
        }

        // Only a directory is accepted; uploadWorkflow rejects anything else with
        // FileNotFoundException.
        File workflowDir = new File(args[0]);
        uploadWorkflow(args[1], args[2], workflowDir);

        return EXIT_OK;
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    /**
     * This method simply takes the arguments of this utility and invokes the complete upload method provides by this
     * class.
     *
     * @param uri The URI of the server + optional user name and password (that if provided starts after the first "://"
     *            and ends before the first @ (coded in the standard form) and includes the path to the REST server
     *            (e.g. "knime/rest").
     * @param remotePath The remote path (in the remote repository) to upload the "directory" workflowDir
     * @param workflowDir The workflow (group) to be uploaded
     * @throws Exception If an error occurs
     */
    public static void uploadWorkflow(final String uri, final String remotePath, final File workflowDir)
        throws Exception {

        // Checked before any network access, so a bad local path never creates remote groups.
        if (!workflowDir.isDirectory()) {
            throw new FileNotFoundException("Directory '" + workflowDir + "' is not an existing directory");
        }

        String sub = uri;
        int index = sub.indexOf("://");
        sub = sub.substring(index + 3);
        index = sub.indexOf('@');
        String userName = null;
        String password = null;
        // Without an '@', userName and password both stay null.
        if (index >= 0) {
            // The first ':' in sub splits user from password, so a user name containing ':' is cut
            // short. Without a ':' before the '@' the password is empty.
            int colon = sub.indexOf(':');
            if ((colon < 0) || (colon > index)) {
                colon = index;
            }
            userName = sub.substring(0, colon);
            password = (colon < index) ? sub.substring(colon + 1, index) : "";
        }
        uploadWorkflow(uri, userName, password, remotePath, workflowDir);
    }

    /**
     * This method uploads the local workflow to the server. It will create the remote path (including the workflow
     * group) and upload the local directory to it (either workflow, workflow group or data file).
     *
     * @param uri See above
     * @param userName The user name
     * @param password The password
     * @param remotePath The remote path (in the remote repository) to upload the "directory" workflowDir
     * @param workflowDir See above
     * @throws Exception If something goes wrong while uploading
     */
    public static void uploadWorkflow(final String uri, final String userName, final String password,
        final String remotePath, final File workflowDir) throws Exception {
        // The same full URI, credentials included, is handed to the client alongside the parsed
        // userName and password.
        RepositoryClient repoClient = new RepositoryClient(WorkflowDownloadApplication.encodeUri(uri), userName, password, CONNECTION_TIMEOUT);
        // Only the parent group of remotePath is checked and created here. Its last segment is the
        // upload target itself.
        String parentGroup = FilenameUtils.getPath(remotePath);
        try {
            // A missing group is signalled by NoSuchElementException, which triggers creation of
            // the group.
            repoClient.getRepositoryItem(parentGroup);
        } catch (NoSuchElementException ex) {
            repoClient.createGroup(parentGroup);
        }

        URI restUri = WorkflowDownloadApplication.encodeUri(uri + REST_VERSION + remotePath + FILE_UPLOAD);
        UploadClient.UploadType uploadType = null;
        // A workflow is tested before a workflow group. Anything that is neither is uploaded as
        // plain data.
        if (KnimeFileUtil.isWorkflow(workflowDir)) {
            uploadType = UploadClient.UploadType.WORKFLOW;
        } else if (KnimeFileUtil.isWorkflowGroup(workflowDir)) {
            uploadType = UploadClient.UploadType.WORKFLOW_GROUP;
        } else {
            uploadType = UploadClient.UploadType.DATA;
        }
        UploadClient uploadClient = new UploadClient(userName, password, CONNECTION_TIMEOUT);
        // Piped streams need a writer and a reader on different threads. Zipping and uploading on
        // one thread would block once the buffer fills.
        try (PipedInputStream in = new PipedInputStream(BUFFSIZE); PipedOutputStream out = new PipedOutputStream(in);) {
            final Exception[] zipError = new Exception[1];
            // Zips the directory on a separate thread while the upload reads from the pipe
            Thread t = new Thread("Workflow uploader") {

                @Override
                public void run() {
                    // Closing the ZipOutputStream also closes the pipe's output end, which gives
                    // the uploading reader its end of stream.
                    try (ZipOutputStream out1 = new ZipOutputStream(out)) {
                        FileUtil.zipDir(out1, Collections.singleton(workflowDir), FileUtil.ZIP_INCLUDEALL_FILTER, null);
                    } catch (CanceledExecutionException e) {
                        // Simply drop out
                    } catch (Exception ex) {
                        // Errors are printed and kept for the caller. The stream is then closed early,
                        // and the upload receives whatever was written so far.
                        ex.printStackTrace();
                        zipError[0] = ex;
                    }
                }
            };
            t.start();

            // Reads from the pipe until the zipping thread closes its end.
            uploadClient.upload(in, restUri.toURL(), workflowDir.getAbsolutePath(), uploadType);
            // Waits for the zipping thread, so it has finished before the try block closes both
            // pipe ends.
            t.join();
            if (zipError[0] != null) {
                throw zipError[0];
            }
        }
    }
}

/*
 * Prepares and cleans up a REST-backed file system for file handling tests. Before each test case
 * the scratch directory is created on the server as a workflow group, and afterwards it is deleted
 * again. Test files are written by first creating their parent group, then streaming UTF-8 content
 * to the encoded repository address through a RestUploadStream. Workflows are deployed through the
 * provider's WorkflowAware interface. Every server call goes through the REST server content
 * object held by the file system's REST client.
 */
package com.talbetia.enterprise.client.filehandling.rest.internal;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.enterprise.client.filehandling.rest.RestPath;
import com.talbetia.enterprise.client.rest.RestUploadStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.filehandling.core.connections.WorkflowAware;
import org.knime.filehandling.core.testing.DefaultFSTestInitializer;
import org.knime.filehandling.core.testing.WorkflowAwareFSTestInitializer;

public final class RestFSTestInitializer extends DefaultFSTestInitializer<RestPath, RestFileSystem>
    implements WorkflowAwareFSTestInitializer {


    /**
     * Constructor.
     *
     * @param fsConnection the {@link RestFSConnection}, not <code>null</code>.
     */
    public RestFSTestInitializer(final RestFSConnection fsConnection)  {
        super(fsConnection);
    }

    @Override
    public void beforeTestCaseInternal() throws IOException {
        createDir(getTestCaseScratchDir());
    }

    @Override
    public void afterTestCaseInternal() throws IOException {
        removeDir(getTestCaseScratchDir().toString());
    }

    private void createDir(final Path path) {
        // The scratch path's string form is used as the workflow group name on the server.
        getFileSystem().getRestClient().getRestServerContent().createWorkflowGroup(path.toString(), null);
    }

    private void removeDir(final String path) {
        getFileSystem().getRestClient().getRestServerContent().deleteRepositoryItem(path, true);
    }

    @Override
    public RestPath createFileWithContent(final String content, final String... pathComponents) throws IOException {
        final RestPath path = makePath(pathComponents);
        // The parent group is created before the upload so that the upload has a target location.
        createDir(path.getParent());
        // The upload authenticates with the same authenticator the file system's REST client uses,
        // so test files are written with the connection's own credentials.
        try (final OutputStream os = new RestUploadStream(toRepositoryAddress(path.toString()), //
                path.getFileName().toString(), //
                getFileSystem().getRestClient().getRestServerContent().getAuthenticator(), RestUploadStream.UploadType.DATA)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (CouldNotAuthorizeException ex) {
            throw new IOException("Unable to write " + path, ex);
        }
        return path;
    }

    private String toRepositoryAddress(final String path) {
        // The path is URL-encoded, and then its first character, the leading slash of the absolute
        // path, is dropped. For example, "/a b/f.txt" becomes "a%20b/f.txt", which is appended to
        // the repository path.
        return getFileSystem().getRestClient().getRestServerContent().getRepositoryPath()
            + HttpUtils.pathEncode(path).substring(1);
    }

    @Override
    public boolean canDistinguishBetweenComponentsAndMetanodes() {
        // Returning false tells the shared tests not to expect different results for components
        // and metanodes on this file system.
        return false;
    }

    @Override
    public RestPath deployWorkflow(final Path tmpWf, final String... pathComponents) throws IOException {
        final RestPath wfPath = makePath(pathComponents);
        // The returned path is the one built from the components, so callers can use it directly
        // in assertions.
        getWfAwareProvider().deployWorkflow(tmpWf.toFile(), wfPath, true, false);
        return wfPath;
    }

    private WorkflowAware getWfAwareProvider() {
        // The cast assumes the file system's provider implements WorkflowAware; otherwise
        // deployment fails with a ClassCastException.
        return (WorkflowAware)getFileSystem().provider();
    }
}

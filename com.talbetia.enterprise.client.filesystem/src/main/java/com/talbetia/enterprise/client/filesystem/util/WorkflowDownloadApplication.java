package com.talbetia.enterprise.client.filesystem.util;

import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileDownloadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.knime.core.util.FileUtil;

/**
 * A simple command line application which downloads workflows from a server.
 *
 */
public class WorkflowDownloadApplication implements IApplication {

    /**
     * Copy buffer of 64 KiB (65536 bytes).
     */
    private static final int BUFFSIZE = 1024 * 64;

    /**
     * Returns a standard Java URI for the given KNIMEFS url.
     *
     * @param url a URL in the form knimefs://<user>:<password>@host:port/file
     * @return a URI representing the given URL
     * @throws URISyntaxException
     */
    public static URI encodeUri(final String url) throws URISyntaxException {
    	String scheme, userInfo, host, path, query, fragment, theUrl;
    	int port, index;

    	theUrl = url;
    	// The input must contain "://"; the scheme is everything before its first occurrence.
    	index = theUrl.indexOf("://");
    	scheme = theUrl.substring(0, index);
    	theUrl = theUrl.substring(index + 3);

    	// User info ends at the first '@'; without one it stays null and downloadWorkflows rejects
    	// the URI.
    	index = theUrl.indexOf('@');
    	userInfo = null;
    	if (index >= 0) {
    		userInfo = theUrl.substring(0, index);
    		theUrl = theUrl.substring(index + 1);
    	}

    	// The host part runs to the first '/'; with no '/' the path becomes the empty string.
    	index = theUrl.indexOf('/');
    	if (index == -1) {
    		index = theUrl.length();
    	}
    	host = theUrl.substring(0, index);
    	path = theUrl.substring(index);

    	query = null;
    	fragment = null;
    	port = -1;

    	index = host.indexOf(':');
    	// A port after ':' must be numeric, else parseInt throws NumberFormatException; without
    	// one the port stays -1.
    	if (index > 0) {
    		port = Integer.parseInt(host.substring(index + 1));
    		host = host.substring(0, index);
    	}

    	index = path.indexOf('?');
    	// When a '?' is present, '#' is looked for only in the query part.
    	if (index > 0) {
    		query = path.substring(index + 1);
    		path = path.substring(0, index);
    		index = query.indexOf('#');
    		if (index >= 0) {
    			fragment = query.substring(index + 1);
    			query = query.substring(0, index);
    		}
    	} else {
    		index = path.indexOf('#');
    		if (index >= 0) {
    			fragment = path.substring(index + 1);
    			path = path.substring(0, index);
    		}
    	}

    	return new URI(scheme, userInfo, host, port, path, query, fragment);
    }

    /**
     * Downloads the contents of the server item specified by the given URL into the destination directory.
     *
     * @param url an URL in the form knimefs://<user>:<password>@host:port/file
     * @param destination a directory into which files should be downloaded
     * @throws IOException
     * @throws CoreException
     * @throws URISyntaxException
     */
    public static void downloadWorkflows(final String url, final File destination)
    		throws IOException, CoreException, URISyntaxException {
        downloadWorkflows(encodeUri(url), destination);
    }

    /**
     * Downloads the contents of the server item specified by the given URI into the destination directory.
     *
     * @param uri an URI in the form knimefs://<user>:<password>@host:port/file
     * @param destination a directory into which files should be downloaded
     * @throws IOException
     * @throws CoreException
     */
    public static void downloadWorkflows(final URI uri, final File destination)
            throws IOException, CoreException {
        // An existing destination is reused; mkdirs also creates missing parent directories.
        if (!destination.exists() && !destination.mkdirs()) {
            throw new IOException("Could not create destination directory "
                    + destination.getAbsolutePath());
        }
        if (!destination.isDirectory()) {
            throw new IOException("Destination is not a directory");
        }
        // extract username and password
        String userInfo = uri.getUserInfo();
        if (userInfo == null) {
        	throw new IOException("No username in server URI provided");
        }
        String userName;
        String password;
        // Only a ':' after at least one character separates user and password; without one the
        // password is empty.
        int index = userInfo.indexOf(':');
        if (index > 0) {
        	userName = userInfo.substring(0, index);
        	password = userInfo.substring(index + 1);
        } else {
        	userName = userInfo;
        	password = "";
        }
        // A missing port becomes 0 for the knimefs host:port string.
        int port = uri.getPort() == -1 ? 0 : uri.getPort();

        KnimeRemoteFileSystem fs = null;
        try {
            // create a KNIME Server file system
            fs = new KnimeRemoteFileSystem();
            
            // knimefs addresses the server as host:port; http and https address its /tomee/ejb
            // endpoint, leaving the port out when the URI has none.
            if ("knimefs".equals(uri.getScheme())) {
	            // set the file system to point to the correct server and login
	            fs.setRemoteLocation(uri.getHost() + ":" + port, userName);
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            	// TODO: there should be an easier way to access the tomee ejb endpoint...
            	String serverAddress = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1? (":" + uri.getPort()) : "") + "/tomee/ejb";
            	fs.setRemoteLocation(serverAddress, userName);
            }
            IStatus status = fs.setPassword(password, null);
            if (!status.isOK()) {
                throw new IOException("Could not connect to workflow server at "
                        + uri + ": " + status.getException().getMessage());
            }

            // update the cache to make sure it is not outdated so that the authentication state is correctly updated
            fs.updateCache(true);
            if (!fs.isAuthenticated()) {
                throw new IOException("Could not connect to workflow server at "
                        + uri);
            }

            IPath path = new Path(uri.getPath());
            KnimeRemoteFileStore store = (KnimeRemoteFileStore)fs.getStore(path);
            downloadRecursively(store, destination);
        } finally {
            if (fs != null) {
                // Disposed on every path, including failed logins.
                fs.dispose();
            }
        }
    }

    /**
     * Downloads all workflows down the given filestore into the destination directory.
     * @param store Counterpart to a remote resource. A workflow or file will be downloaded into a directory named
     *  after its parent group inside the destination directory; if the file store points to a workflow group all its
     *  content will be recursively downloaded into the destination directory.
     * @param destinationRoot The directory to which the workflows are downloaded.
     * @throws CoreException
     * @throws IOException
     */
    private static void downloadRecursively(final KnimeRemoteFileStore store, final File destinationRoot)
            throws CoreException, IOException {
        // Groups are walked depth-first, but every workflow and file lands in a directory named
        // after its immediate parent group directly under destinationRoot, so nested groups are
        // not mirrored and groups of the same name share one directory. Other info types are
        // skipped.
        AKnimeRemoteFileInfo info = store.fetchInfo();
        if (info instanceof KnimeRemoteGroupInfo) {
            System.out.println("Downloading workflow group " + info.getName());
            for (IFileStore child : store.childStores(0, null)) {
                downloadRecursively((KnimeRemoteFileStore)child, destinationRoot);
            }
        } else if (info instanceof KnimeRemoteWorkflowInfo) {
            // The directory may already exist from a sibling item; only a failed creation is an
            // error.
            File newDest = new File(destinationRoot, store.getParent().fetchInfo().getName());
            if (!newDest.isDirectory() && !newDest.mkdirs()) {
                throw new IOException("Could not create destination directory "
                        + newDest.getAbsolutePath());
            }
            System.out.println("Downloading workflow " + info.getName());
            downloadWorkflow(store, newDest);
        } else if (info instanceof KnimeRemoteFileInfo) {
            File newDest = new File(destinationRoot, store.getParent().fetchInfo().getName());
            if (!newDest.isDirectory() && !newDest.mkdirs()) {
                throw new IOException("Could not create destination directory "
                        + newDest.getAbsolutePath());
            }
            System.out.println("Downloading file " + info.getName());
            downloadFile(store, newDest);
        }
    }

    /**
     * Downloads the workflow pointed to by the given file store into the given directory.
     * @param store Counterpart to a remote resource pointing to a workflow
     * @param destination destination directory for the workflow
     * @throws CoreException
     * @throws IOException
     */
    public static void downloadWorkflow(final KnimeRemoteFileStore store, final File destination)
            throws CoreException, IOException {
        InputStream in = store.openInputStream(0, null);
        // The server delivers the workflow as a zip, which is spooled to a temp file and unzipped
        // from there. deleteOnExit covers the case where unzip throws before the explicit delete.
        File tmpFile;
        FileOutputStream outStream;
        try {
            tmpFile = File.createTempFile("KNIMEServerDownload", ".zip");
            tmpFile.deleteOnExit();
            outStream = new FileOutputStream(tmpFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[BUFFSIZE];
            int count;
            // read returns -1 only at end of stream; a count of 0 writes nothing.
            while ((count = in.read(buffer)) >= 0) {
                outStream.write(buffer, 0, count);
            }
        } finally {
            // The output is closed before unzipping so all bytes are on disk.
            outStream.close();
            in.close();
        }
        FileUtil.unzip(tmpFile, destination);
        tmpFile.delete();
    }

    /**
     * Downloads the file pointed to by the given file store into the given directory.
     * @param store Counterpart to a remote resource pointing to a file
     * @param destination destination directory for the file
     * @throws CoreException
     * @throws IOException
     */
    public static void downloadFile(final KnimeRemoteFileStore store, final File destination)
            throws CoreException, IOException {
        InputStream in = store.openInputStream(0, null);
        // Checked only when assertions are enabled.
        assert in instanceof FileDownloadStream :
            "Unexpected stream type for file download: " + in.getClass().getName();
        // The file keeps its server name and overwrites an existing local file of that name.
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(new File(destination, store.getName()));
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[BUFFSIZE];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                outStream.write(buffer, 0, count);
            }
        } finally {
            outStream.close();
            in.close();
        }
    }

    private static void printUsage() {
        System.err.println("Usage: WorkflowDownloadApplication uri destination");
        System.err.println("\turi: an URI pointing to the server.");
        System.err.println("\t\tfor server 3.x use knimefs://<user>[:<password>]@<host>[:<port>]/path");
        System.err.println("\t\tfor server 4.x use http://<user>[:<password>]@<host>[:<port>]/path (you can also use https if enabled in the server)");
        System.err.println("\t\tthe path can either be a workflow " +
        		"or a workflow group, which is then downloaded recursively");
        System.err
                .println("\tdestination: destination directory in the local file system; if it does not exist it will be created");
    }

    @Override
    public Object start(final IApplicationContext context) throws Exception {

        // parse command line
        String[] args = (String[])context.getArguments().get(
                IApplicationContext.APPLICATION_ARGS);
        // A wrong argument count prints usage and still exits with EXIT_OK. Argument order is uri,
        // then destination.
        if (args.length != 2) {
            printUsage();
            return IApplication.EXIT_OK;
        }

        File destination = new File(args[1]);
        downloadWorkflows(encodeUri(args[0]), destination);
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {

    }
}

/*
 * Streams a repository item to the client: a data file as it is, a workflow or workflow group as a
 * zip archive. download checks the item, the caller's rights and the request preconditions inside
 * one read view. It then starts export on the shared ZIP_SERVICE executor, which writes the
 * archive into a DiskBasedByteQueue. The StreamingOutput from createStreamingOutput reads the same
 * queue into the HTTP response. Export and transfer therefore run at the same time on different
 * threads, and the queue is the only state they share.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository.data;

import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.DiskBasedByteQueue;

/**
 * Work Flow Relative : download. Handles the forwarding of the requested resource or composite thereof (in case of
 * work-flows and work-flow groups, the composite is a zip archive).
 *
 */
class DownloadImpl extends AbstractRESTService {
    private static final Logger LOGGER = Logger.getLogger(DownloadImpl.class.getName());

    DownloadImpl(final AbstractRESTService parent) {
        super(parent);
    }

    /**
     * The level must lie between 0 and 9 inclusive; for example, 10 or -1 fails before the
     * repository is touched.
     */
    Response download(final String path, final int compressionLevel) throws PermissionException, IOException {
        if ((compressionLevel < 0) || (compressionLevel > 9)) {
            throw new IllegalArgumentException("Compression level must be between 0 and 9");
        }

        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            // check the item is downloadable
            final RepositoryCacheItem item = view.find(path);
            checkRepositoryItem(item, path);

            // executors skip the permission check
            if (!IServerContext.ClientType.Executor.equals(getClientType().orElse(null))) {
                // permission check
                final Permission currentUserPerms = m_userRightsManager.getUserPermission(item, true);
                // Reached only for callers that are not executors. An absent client type becomes
                // null, which is not Executor, so such callers are checked too.
                if (!currentUserPerms.can(Permission.Right.READ)) {
                    throw new PermissionException(
                            "No read access for user '" + m_userRightsManager.getUsername() + "' to item '" + path
                                    + "'");
                }
            }

            // A non-null builder from checkPrecondition means the request's conditions already
            // decide the answer, so it is returned before any export work starts.
            Response.ResponseBuilder responseBuilder = checkPrecondition(item);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }

            // in case of work flow group downloads, all items the user is not allowed to read will be excluded
            final String user = m_userRightsManager.getUsername();
            final Set<RepositoryCacheItem> unreadableItems;
            // Only groups collect unreadable descendants. These are logged and passed to export as
            // excluded, so the group download succeeds with fewer entries. Other item types were
            // checked as a whole above.
            if (item instanceof RepositoryCacheWorkflowGroupItem) {
                unreadableItems = m_userRightsManager.findUnreableItems(item);
                for (RepositoryCacheItem unreable : unreadableItems) {
                    LOGGER.fine("Skipping download of '" + unreable.getFullPath() + "' for user " + user
                            + " because of missing read permissions (" + unreable.getPermissions() + ").");
                }
            } else {
                unreadableItems = Collections.emptySet();
            }

            // An item with an empty name is downloaded as "root", for example "root.knar" for a
            // group.
            final String name = StringUtils.isEmpty(item.getName()) ? "root" : item.getName();

            // fill output queue asynchronously with export of item, queue reader is in output callback below
            final DiskBasedByteQueue queue = new DiskBasedByteQueue(m_serverConfig.getTempRoot(),
                            name + " (" + user + ")", 4*1024*1024, 10*1024*1024);

            // Export runs on another thread and writes into the queue while this method goes on to
            // return the response. The read view opened here closes on return, so export opens its
            // own.
            Util.ZIP_SERVICE.execute(() -> export(item, unreadableItems, queue, user, compressionLevel));

            responseBuilder = Response.ok();
            // Data items keep their own name and a content type guessed from it, which can be null
            // for an unknown extension. Groups and workflows get zip archive types and .knar or
            // .knwf file names.
            if (item instanceof RepositoryCacheDataItem) {
                String ct = URLConnection.guessContentTypeFromName(item.getName());
                responseBuilder.type(ct).header("Content-Disposition", "attachment; filename=\"" + item.getName() + "\"");
            } else if (item instanceof RepositoryCacheWorkflowGroupItem) {
                responseBuilder.type("application/vnd.knime.workflow-group+zip")
                    .header("Content-Disposition", "attachment; filename=\"" + name + ".knar\"");
            } else {
                responseBuilder.type("application/vnd.knime.workflow+zip")
                .header("Content-Disposition", "attachment; filename=\"" + name + ".knwf\"");
            }
            responseBuilder = addProfileLink(addConditionalHeaders(item, responseBuilder));

            final StreamingOutput streamingOut = createStreamingOutput(item, user, queue);
            return responseBuilder.entity(streamingOut).build();
        }
    }

    private StreamingOutput createStreamingOutput(final RepositoryCacheItem item, final String user,
            final DiskBasedByteQueue queue) {
        final StreamingOutput streamingOut = new StreamingOutput() {
            @Override
            public void write(final OutputStream output) throws IOException, WebApplicationException {
                // Try-with-resources closes the queue after the transfer or on failure, and
                // cleanup in finally runs in every case.
                try (DiskBasedByteQueue q = queue) {
                    q.transferTo(output);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.INFO, "Thread was interrupted while waiting during download of '"
                            + item.getFullPath() + "' for user " + user, ex);
                } catch (ClientAbortException ex) {
                    // client may abort the connection at any time
                    LOGGER.log(Level.FINE,
                            "Client aborted download of '" + item.getFullPath() + "' for user " + user, ex);
                } finally {
                    queue.cleanup();
                }
            }
        };
        return streamingOut;
    }

    /**
     * Runs on a ZIP_SERVICE thread. It names the thread after the item ("/" for an empty path) and
     * resets the name when done, because pool threads are reused.
     */
    private void export(final RepositoryCacheItem item, final Set<RepositoryCacheItem> excludedItems,
            final OutputStream out, final String user, final int compressionLevel) {
        Thread.currentThread().setName("KNIME workflow export service ("
                + (item.getFullPath().isEmpty() ? "/" : item.getFullPath()) + ")");
        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            view.exportItem(item, excludedItems, out, compressionLevel);
            out.close();
        } catch (DiskBasedByteQueue.QueueClosedException ex) {
            // the download was cancelled, nothing to do
        } catch (IOException ex) {
            // Errors are only logged, because the response is already streaming and this
            // background task has no caller to throw to.
            LOGGER.log(Level.SEVERE,
                    "Error while sending repository item '" + item.getFullPath() + "' to user " + user + ": "
                            + ex.getMessage(), ex);
        } finally {
            Thread.currentThread().setName("KNIME export service (idle)");
        }
    }
}

package com.talbetia.enterprise.server.beans;

import com.sun.enterprise.naming.RemoteBeanListener;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.utility.PermissionException;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the remote beans: the server's services and the rights of the user the current call runs as.
 */
abstract class AbstractBean {

    /** Logger of the bean. */
    protected final Logger m_logger = Logger.getLogger(getClass().getName());

    /** The repository. */
    protected final WorkflowRepositoryManager m_repository =
        ApplicationContext.getDefault().getService(WorkflowRepositoryManager.class);

    /** The server's settings. */
    protected final ServerConfig m_config = ApplicationContext.getDefault().getService(ServerConfig.class);

    /**
     * @return the rights of the user the current call runs as
     */
    protected static UserRightsManager rights() {
        return new CallerUserRightsManager(RemoteBeanListener.getCallerPrincipal());
    }

    /**
     * @param item an item, <code>null</code> if there is none
     * @param path the item's path
     * @param right the right the user needs on it (and read on its ancestors)
     * @return the item
     * @throws PermissionException if the user lacks the right
     */
    protected static RepositoryCacheItem check(final RepositoryCacheItem item, final String path, final Right right)
        throws PermissionException {
        if (item == null) {
            throw new NoSuchElementException("'" + path + "' does not exist");
        }
        if (!rights().getUserPermission(item, true).can(right)) {
            throw new PermissionException("User '" + rights().getUsername() + "' has no " + right.name()
                .toLowerCase() + " permission on '" + item.getFullPath() + "'");
        }
        return item;
    }

    /**
     * Checks the write permission on an item and everything below it (but its snapshots).
     *
     * @param item the item
     * @throws PermissionException if the user lacks it somewhere
     */
    protected static void checkWriteRecursively(final RepositoryCacheItem item) throws PermissionException {
        check(item, item.getFullPath(), Right.WRITE);
        for (RepositoryCacheItem c : item.getChildren()) {
            if (!(c instanceof RepositoryCacheSnapshotItem)) {
                checkWriteRecursively(c);
            }
        }
    }

    /**
     * Marks the jobs of a workflow that is replaced as outdated.
     *
     * @param item the replaced item
     */
    protected static void markJobsOutDated(final RepositoryCacheItem item) {
        ApplicationContext.getDefault().getService(WorkflowJobManager.class).markJobsOutDated(item.getFullPath());
    }

    /**
     * @param ex why a command failed
     * @return the message for the client
     */
    protected Server2Message failure(final Exception ex) {
        m_logger.log(Level.FINE, ex.getMessage(), ex);
        return new Server2Message(ex.getMessage() == null ? ex.toString() : ex.getMessage(), null, false);
    }
}

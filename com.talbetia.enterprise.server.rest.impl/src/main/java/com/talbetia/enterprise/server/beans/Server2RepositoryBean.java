/*
 * Handles the repository side of the remote client API. It answers server info, creates groups,
 * deletes, moves and copies items, returns meta info and credentials, and sends the repository
 * tree. Each command opens a repository view for the call, checks the user's rights on the items
 * involved, and turns any exception into the response's server message. The tree is built by the
 * recursive addItems and toServerItem pair, which TrashBean reuses for deleted trees. Executing
 * jobs are appended only after the read view is closed.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.RepositoryContent.RepositoryContentStatus;
import com.talbetia.enterprise.client.api.RepositoryContent;
import com.talbetia.enterprise.client.api.RepositoryContentRequest;
import com.talbetia.enterprise.client.api.RepositoryFilter;
import com.talbetia.enterprise.client.api.repositorybean.CopyRequest;
import com.talbetia.enterprise.client.api.repositorybean.CredentialsRequest;
import com.talbetia.enterprise.client.api.repositorybean.CredentialsResponse;
import com.talbetia.enterprise.client.api.repositorybean.DeleteRequest;
import com.talbetia.enterprise.client.api.repositorybean.ICopyResponse;
import com.talbetia.enterprise.client.api.repositorybean.ICredentialsResponse;
import com.talbetia.enterprise.client.api.repositorybean.IDeleteReponse;
import com.talbetia.enterprise.client.api.repositorybean.IMetaInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMkDirResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMoveResponse;
import com.talbetia.enterprise.client.api.repositorybean.IServerInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.MkDirRequest;
import com.talbetia.enterprise.client.api.repositorybean.MoveRequest;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;
import com.talbetia.enterprise.client.api.serveritem.DataItem;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.ServerItems;
import com.talbetia.enterprise.client.api.serveritem.SnapshotItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowTemplateItem;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManagerImpl;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheMetaTemplateItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * The repository of the remote API: browsing, groups, delete, move and copy, over the repository the REST API uses.
 */
public class Server2RepositoryBean extends AbstractBean implements Server2RepositoryBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public IServerInfoResponse getServerInfo(final ServerInfoRequest requ) {
        // Builds one text line from the server version constant, the configured repository root
        // and the signed-in user name. No try block wraps this, so a failure while getting the
        // rights propagates to the caller instead of becoming a message.
        final ServerInfoResponse response = new ServerInfoResponse(requ.getClientProtocolVersion());
        response.setInfo("Workflow server " + KnimeServerConstants.KNIME_SERVER_VERSION + ", repository "
            + m_config.getRepositoryRoot() + ", signed in as " + rights().getUsername());
        response.setSuccess(true);
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMkDirResponse mkDir(final MkDirRequest requ) {
        final SimpleCommandResponse response = new SimpleCommandResponse(requ.getClientProtocolVersion(), "mkDir");
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // The write right is checked on the deepest part of the path that already exists.
            // Creating "/a/b/c" when only "/a" exists therefore needs write on "/a", because the
            // groups below it are not there yet to be checked.
            check(view.findDeepestExistingItem(requ.getName()), requ.getName(), Right.WRITE);
            // A leading slash is added when it is missing, so "a/b" becomes "/a/b" before the
            // groups are created.
            final String path = requ.getName().startsWith("/") ? requ.getName() : "/" + requ.getName();
            // Creates the groups of the path on behalf of the user and returns the group that the
            // optional permissions are applied to.
            final RepositoryCacheItem group = view.createWorkflowGroups(path, rights().getUsername());
            if (requ.getPermissions() != null) {
                // The third argument is false here, while ServerPermissionsBean passes whether the
                // user is an administrator.
                view.changePermissions(group, requ.getPermissions(), false);
            }
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            // Any exception, including a failed rights check, becomes the server message and
            // success is never set. Try-with-resources has already closed the write view when this
            // runs.
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDeleteReponse delete(final DeleteRequest requ) {
        final SimpleCommandResponse response = new SimpleCommandResponse(requ.getClientProtocolVersion(), "delete");
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            final RepositoryCacheItem item = view.find(requ.getName());
            // The root has no parent, so it is rejected together with a missing item, both as a
            // NoSuchElementException message.
            if ((item == null) || (item.getParent() == null)) {
                throw new NoSuchElementException("'" + requ.getName() + "' does not exist or is the root");
            }
            // Deleting needs write on the containing group first, and then the item must pass
            // checkWriteRecursively.
            check(item.getParent(), item.getParent().getFullPath(), Right.WRITE);
            checkWriteRecursively(item);
            // The request's deletePermanently flag is passed through unchanged, together with the
            // user name.
            view.removeItem(item, requ.deletePermanently(), rights().getUsername());
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMoveResponse move(final MoveRequest requ) {
        // A move always overwrites an existing item of the same non-group type and never skips
        // unreadable items, so any unreadable item below the source makes it fail.
        return moveOrCopy(requ.getClientProtocolVersion(), requ.getSource(), requ.getDestination(), true, true,
            false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICopyResponse copy(final CopyRequest requ) {
        // A copy takes both the overwrite choice and the skip-unreadable choice from the request.
        return moveOrCopy(requ.getClientProtocolVersion(), requ.getSource(), requ.getTarget(), false,
            requ.getOverwrite(), requ.getSkipNotReadables());
    }

    /**
     * Shared body of move and copy. It checks read on the source and write on the target's group,
     * then validates the target slot. After that it either moves, after write checks on the source
     * side, or copies and removes the unreadable parts from the copy.
     */
    private SimpleCommandResponse moveOrCopy(final int version, final String source, final String target,
        final boolean move, final boolean overwrite, final boolean skipNotReadables) {
        final SimpleCommandResponse response = new SimpleCommandResponse(version, move ? "move" : "copy");
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // The item returned by check is used as the source for the rest of the command.
            final RepositoryCacheItem item = check(view.find(source), source, Right.READ);
            // A target with no parent part gives a null parent path. That is looked up as the
            // empty path, which getNewRepositoryContent also uses for the root.
            final String parentPath = Util.getParentPath(target);
            final RepositoryCacheItem group = check(view.find(parentPath == null ? "" : parentPath), target,
                Right.WRITE);
            final String name = Util.getLastPathPart(target);
            final RepositoryCacheItem existing = group.find(name);
            // Rejects a destination that is not a group, or that is the source itself or lies
            // below it. For example, "/g" cannot go into "/g" or into "/g/sub".
            if (!(group instanceof RepositoryCacheWorkflowGroupItem) || (group == item) || group.isDescendantOf(item)) {
                throw new IllegalArgumentException("'" + group.getFullPath() + "' is no group to put '" + source
                    + "' into");
            } else if ((existing != null) && (!overwrite || (existing.getType() != item.getType())
                || (existing instanceof RepositoryCacheWorkflowGroupItem))) {
                // An item already at the target name is allowed only when overwriting is on, its
                // type equals the source's type, and it is not a group. A group there always
                // fails.
                throw new IOException("'" + existing.getFullPath() + "' already exists");
            }
            final UserRightsManager rights = rights();
            // Unreadable items below the source are keyed by full path, which lets the copy branch
            // map each one onto the copy.
            final HashMap<String, RepositoryCacheItem> unreadable = new HashMap<>();
            rights.findUnreableItems(item).forEach(i -> unreadable.put(i.getFullPath(), i));
            // A move never goes ahead with unreadable items present; a copy does only when
            // skipNotReadables is set.
            if (!unreadable.isEmpty() && (move || !skipNotReadables)) {
                throw new PermissionException("No read permission on '" + String.join("', '", unreadable.keySet())
                    + "'");
            } else if (move) {
                // Moving also takes the item out of its current group, so write on that group and
                // the recursive write check on the item are needed on top of read.
                check(item.getParent(), item.getParent().getFullPath(), Right.WRITE);
                checkWriteRecursively(item);
                view.moveIntoWithOverwrite(item, (RepositoryCacheWorkflowGroupItem)group, name, false);
            } else {
                // The copy is created under the user's name, and the unreadable parts are removed
                // from it afterwards.
                final RepositoryCacheItem copy =
                    view.copyInto(item, (RepositoryCacheWorkflowGroupItem)group, name, rights.getUsername(), null);
                // Each unreadable path is rebased from the source onto the copy. With source
                // "/a/g", copy "/b/h" and unreadable "/a/g/x/w", the suffix "/x/w" gives
                // "/b/h/x/w", which is removed with the permanent flag set.
                for (String p : unreadable.keySet()) {
                    view.removeItem(view.find(copy.getFullPath() + p.substring(item.getFullPath().length())), true,
                        rights.getUsername());
                }
            }
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMetaInfoResponse getMetaData(final MetaInfoRequest requ) {
        final MetaInfoResponse response = new MetaInfoResponse(requ.getClientProtocolVersion());
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            // Read right on the flow is required; its meta info is returned as the view holds it.
            response.setMetaData(check(view.find(requ.getFlowName()), requ.getFlowName(), Right.READ).getMetaInfo());
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryContent getRepositoryContent(final RepositoryContentRequest requ) {
        // A client whose timestamp is at least the tree's last update gets NotChanged, no items
        // and its own timestamp back; for example, client 1000 against tree 900. An older client
        // timestamp leads to the full tree.
        if (requ.getLastUpdateTimeStamp() >= m_repository.getLastTreeUpdate()) {
            return new RepositoryContent(null, RepositoryContentStatus.NotChanged, requ.getLastUpdateTimeStamp(),
                requ.getClientProtocolVersion());
        }
        return getNewRepositoryContent(requ);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryContent getNewRepositoryContent(final RepositoryContentRequest requ) {
        final ServerItems items = new ServerItems();
        final long timestamp;
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            // The update time is read while the read view is open, together with the walk, rather
            // than after the view is closed.
            timestamp = m_repository.getLastTreeUpdate();
            // The walk starts at the root, reached through the empty path, and uses the user's
            // rights.
            addItems(view.find(""), requ.getRepositoryFilter(), rights(), items);
        }
        // Jobs are added only when the filter asks for executing flows, and only after the read
        // view has been closed.
        if (requ.getRepositoryFilter().include(ServerItemType.ExecFlow)) {
            final UserRightsManager rights = rights();
            // Jobs are listed through the permission-aware manager, which wraps the application's
            // job manager with the current user's rights.
            for (WorkflowInstance job : new PermissionAwareWorkflowJobManagerImpl(m_repository,
                ApplicationContext.getDefault().getService(WorkflowJobManager.class), rights).getAllWorkflowInstances()) {
                // Each job becomes a client item while its read lock is held, and its node
                // messages are copied into a new list.
                items.put(job.readLocked(v -> new ExecFlowItem(new ExecFlowID(v.getID(), false),
                    rights.getUserPermission(v), v.getWorkflowName(), v.getUser(), v.getState(),
                    v.getFinishedExecutionAt().isPresent(), new ArrayList<>(v.getNodeMessages()), v.getCustomName(),
                    v.isReportFlowJob(), new ArrayList<>())));
            }
        }
        return new RepositoryContent(items, RepositoryContentStatus.NewContent, timestamp,
            requ.getClientProtocolVersion());
    }

    /**
     * Adds the item and its readable descendants depth first, each parent before its children. It
     * is package-private and static so that TrashBean can render deleted trees with it.
     */
    static void addItems(final RepositoryCacheItem item, final RepositoryFilter filter,
        final UserRightsManager rights, final ServerItems items) {
        final Permission perm = rights.getUserPermission(item, false);
        // An unreadable item is dropped together with its whole subtree. The root is the
        // exception: it has no parent and is always walked, so readable items below it still
        // appear.
        if (!perm.can(Right.READ) && (item.getParent() != null)) {
            return;
        }
        final ServerItem si = toServerItem(item, perm);
        // The filter tests the item's type. When the report-only flag is set, only workflow items
        // marked as reports pass as well.
        if ((si != null) && filter.include(si.getType())
            && (!filter.isIncludeOnlyReportFlows() || ((si instanceof WorkflowItem) && ((WorkflowItem)si).isReport()))) {
            items.put(si);
        }
        // Children are walked whether or not this item was added, so a filter that excludes groups
        // still lists the workflows inside them.
        item.getChildren().forEach(c -> addItems(c, filter, rights, items));
    }

    /**
     * Maps each kind of repository item to its client item. Any other kind gives null, which
     * addItems skips while still walking its children.
     */
    private static ServerItem toServerItem(final RepositoryCacheItem item, final Permission perm) {
        // The root's full path is empty and is shown as "/".
        final String path = item.getFullPath().isEmpty() ? "/" : item.getFullPath();
        final String owner = item.getPermissions().getOwnerName();
        if (item instanceof RepositoryCacheWorkflowGroupItem) {
            return new WorkflowGroupItem(path, owner, perm);
        } else if (item instanceof RepositoryCacheWorkflowItem) {
            return new WorkflowItem(path, owner, perm, ((RepositoryCacheWorkflowItem)item).isReport());
        } else if (item instanceof RepositoryCacheMetaTemplateItem) {
            return new WorkflowTemplateItem(path, owner, perm);
        } else if (item instanceof RepositoryCacheDataItem) {
            return new DataItem(path, owner, perm, ((RepositoryCacheDataItem)item).getLength());
        } else if (item instanceof RepositoryCacheSnapshotItem) {
            final RepositoryCacheSnapshotItem s = (RepositoryCacheSnapshotItem)item;
            // a snapshot taken without a comment (REST) has none, which the client's item can't carry
            return new SnapshotItem(path, s.getDate(), s.getCreator(), Objects.toString(s.getComment(), ""),
                s.getKnimeVersion(), perm);
        } else if (item instanceof RepositoryCacheScheduleItem) {
            // A schedule must sit directly under a workflow item: its path and report flag are
            // taken from that parent through a cast.
            final ServerExecutionInfo info = ((RepositoryCacheScheduleItem)item).getExecutionInfo();
            return new ScheduledItem(info.getId(), perm, item.getParent().getFullPath(), info.getScheduler(),
                info.getNumFailures(), ((RepositoryCacheWorkflowItem)item.getParent()).isReport(), info);
        }
        return null;
    }

    /**
     * The credentials the workflow asks for, as the executor finds them when it loads the workflow.
     *
     * {@inheritDoc}
     */
    @Override
    public ICredentialsResponse getCredentials(final CredentialsRequest requ) {
        final CredentialsResponse response = new CredentialsResponse(requ.getClientProtocolVersion());
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            // Read right on the flow is checked first, then the flow's location is handed to the
            // job manager service, which returns the credentials.
            response.setWorkflowCredentials(ApplicationContext.getDefault().getService(WorkflowJobManager.class)
                .getCredentials(check(view.find(requ.getFlowName()), requ.getFlowName(), Right.READ).getLocation()));
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }
}

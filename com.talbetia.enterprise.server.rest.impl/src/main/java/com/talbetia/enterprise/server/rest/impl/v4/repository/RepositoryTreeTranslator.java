/*
 * Turns cached repository entries into REST representations made of builders carrying data plus
 * hypermedia controls (links with method, template and title), filtered by the current user's
 * rights. The public translateItem and translateSnapshot entry points pick a per-kind create
 * method, then addCommonLinks adds self, parent, permission-gated and kind-specific controls.
 * Groups are expanded through addChildren, which recurses depth-first down to a level limit and
 * type filter. Trash entries wrap a translation of the deleted item. Every URI is built from one
 * base URI string fixed at construction, and every permission check asks the shared rights manager
 * for the current user's permission on the item.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Control.Encoding;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheMetaTemplateItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheTrashItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Execution;
import com.talbetia.enterprise.server.rest.api.v4.jobs.JobPool;
import com.talbetia.enterprise.server.rest.api.v4.repository.Jobs;
import com.talbetia.enterprise.server.rest.api.v4.repository.OpenAPI;
import com.talbetia.enterprise.server.rest.api.v4.repository.Properties;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ScheduledJobs;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Download;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Image;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Upload;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data.DataBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.RepositoryItemBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.Type;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot.SnapshotBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Template;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Template.TemplateBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow.WorkflowBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup.WorkflowGroupBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.Permissions;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.Snapshots;
import com.talbetia.enterprise.server.rest.api.v4.trash.Trash;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashItem;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashItem.TrashItemBuilder;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * Translates {@link RepositoryCacheItem}s into {@link RepositoryItem}s.
 */
public class RepositoryTreeTranslator {
    /**
     * Asked for the current user's permission on each item; it decides which controls are added
     * and whether a group's children are listed.
     */
    private final UserRightsManager m_rightsManager;
    /**
     * Base URI computed once as a string and passed to every buildUri helper, so all links of one
     * translator share the same prefix.
     */
    private final String m_baseUri;
    /**
     * Maps each cache item class to its REST item type; filled once in the static block below.
     */
    private static final Map<Class<? extends RepositoryCacheItem>, RepositoryItem.Type> TYPE_MAP = new HashMap<>();

    static {
        TYPE_MAP.put(RepositoryCacheWorkflowGroupItem.class, Type.WorkflowGroup);
        TYPE_MAP.put(RepositoryCacheWorkflowItem.class, Type.Workflow);
        TYPE_MAP.put(RepositoryCacheMetaTemplateItem.class, Type.WorkflowTemplate);
        TYPE_MAP.put(RepositoryCacheDataItem.class, Type.Data);
        TYPE_MAP.put(RepositoryCacheSnapshotItem.class, Type.Snapshot);
    }

    /**
     * Create a new {@link RepositoryItem} translator.
     *
     * @param rightsManager used to handle rights of individual items.
     * @param uriInfo provides fully qualified URI constructors.
     */
    public RepositoryTreeTranslator(final UserRightsManager rightsManager, final UriInfo uriInfo) {
        m_rightsManager = rightsManager;
        // The base URI is built once here, so the translator reflects the request it was created
        // for.
        m_baseUri = uriInfo.getBaseUriBuilder().build().toString();
    }

    /**
     * Translates the provided cache item into a repository item representation.
     *
     * @param root the root item to be translated.
     * @param deep if {@code true} translation will recursively translate all children.
     * @return the builder of the translated repository item
     */
    public RepositoryItemBuilder<?, ?> translateItem(final RepositoryCacheItem root, final boolean deep) {
        // Keeps the plain overload at one level with no type filter, so a group lists only its
        // direct children unless deep is set.
        return translateItem(root, deep, 1, null);
    }

    /**
     * Translates the provided cache item into a repository item representation.
     *
     * @param root the root item to be translated.
     * @param deep if {@code true} translation will recursively translate all children.
     * @param level the number of levels of a group's descendants that are listed if not {@code deep}; values smaller
     *            than 1 count as 1
     * @param filter an optional comma-separated list of item types ({@link Type} names); only descendants of these
     *            types are listed, and workflow groups so that the ones below stay reachable; {@code null} or empty
     *            lists all
     * @return the builder of the translated repository item
     */
    public RepositoryItemBuilder<?, ?> translateItem(final RepositoryCacheItem root, final boolean deep,
        final int level, final String filter) {
        // Starts with every type; a non-blank filter replaces the set. For example, "Workflow,
        // Data" is split on commas and trimmed to {Workflow, Data}, then WorkflowGroup is added. A
        // name that is not a Type constant makes Enum.valueOf throw IllegalArgumentException.
        final Set<Type> types = EnumSet.allOf(Type.class);
        if ((filter != null) && !filter.isBlank()) {
            types.clear();
            Arrays.stream(filter.split(",")).map(String::trim).map(Type::valueOf).forEach(types::add);
            // Groups are always kept when filtering, because addChildren skips a child whose type
            // is not in the set and would then never descend into the matching items below it.
            types.add(Type.WorkflowGroup);
        }
        // Deep mode lifts the limit to Integer.MAX_VALUE; otherwise level 0 or a negative value
        // becomes 1, and level 3 stays 3.
        final int levels = deep ? Integer.MAX_VALUE : Math.max(1, level);
        // A trash entry is translated together with its deleted item, and deep also expands a
        // deleted group's subtree.
        if (root instanceof RepositoryCacheTrashItem) {
            return addCommonLinks(root, createTrash((RepositoryCacheTrashItem)root, deep));
        }
        if (root instanceof RepositoryCacheWorkflowGroupItem) {
            // The root group is built with asChild false, so its metadata (description, author,
            // dates) is included, unlike for its children.
            final WorkflowGroupBuilder builder = createWorkflowGroup((RepositoryCacheWorkflowGroupItem)root, false);
            if (root.getChildren().isEmpty()) {
                // An empty root group is explicitly marked as having no children, in both deep and
                // shallow mode.
                builder.addNoChildren();
            } else {
                addChildren(root, deep, true, builder, levels, types);
            }
            return addCommonLinks(root, builder);
        } else {
            // Non-group items are built with withLinks true, so a workflow root gets its job,
            // execution and property controls.
            return addCommonLinks(root, createItemBuilder(root, true, false));
        }
    }

    /**
     * Translates the provided snapshot item.
     *
     * @param snapshot the snapshot item to be translated.
     * @return the builder of the translated snapshot
     */
    public SnapshotBuilder translateSnapshot(final RepositoryCacheSnapshotItem snapshot) {
        // Snapshots get the same common links as other items, for example self, parent, image and
        // a delete control for writers.
        return addCommonLinks(snapshot, createSnapshot(snapshot));
    }

    /** Adds children. Adds a no-children element for empty items in deep mode. */
    private void addChildren(final RepositoryCacheItem item, final boolean deep, final boolean addCommonLinks,
        final WorkflowGroupBuilder groupBuilder) {
        // Used for a deleted group in the trash; it lists the whole subtree when deep and all
        // types, since no filter applies there.
        addChildren(item, deep, addCommonLinks, groupBuilder, deep ? Integer.MAX_VALUE : 1, EnumSet.allOf(Type.class));
    }

    /** Adds children down to the given number of levels, of the given types only. */
    private void addChildren(final RepositoryCacheItem item, final boolean deep, final boolean addCommonLinks,
        final WorkflowGroupBuilder groupBuilder, final int levels, final Set<Type> types) {
        // Only deep mode marks an empty group; a shallow recursion on an empty group leaves it
        // with no children and no marker.
        if (deep && item.getChildren().isEmpty()) {
            groupBuilder.addNoChildren();
        } else {
            for (RepositoryCacheItem c : item.getChildren()) {
                if (!types.contains(c.getType())) {
                    continue;
                }
                // Children are built with asChild true, so they omit metadata; withLinks follows
                // deep, so only deep listings give child workflows their job and execution
                // controls.
                RepositoryItemBuilder<?, ?> childBuilder = createItemBuilder(c, deep, true);
                if (deep) {
                    if (addCommonLinks) {
                        // In the trash path addCommonLinks is false, so deleted children receive
                        // no links at all, only an owner further down.
                        addCommonLinks(c, childBuilder);
                    }
                    if (childBuilder instanceof WorkflowGroupBuilder) {
                        // A group the user cannot read is shown but not expanded, and carries the
                        // no-children marker instead of its content.
                        final Permission currentUserPerms = m_rightsManager.getUserPermission(c, false);
                        if (currentUserPerms.can(Permission.Right.READ)) {
                            addChildren(c, deep, addCommonLinks, (WorkflowGroupBuilder)childBuilder, levels, types);
                        } else {
                            ((WorkflowGroupBuilder)childBuilder).addNoChildren();
                        }
                    }
                } else if (addCommonLinks) { // if not deep we only add links to the item
                    // Shallow children get only a self link, which keeps a listing small; clients
                    // follow it to fetch full controls.
                    addSelfLink(c, childBuilder);
                }
                // Further levels below a child group are listed if asked for and the group is readable.
                if (!deep && (levels > 1) && (childBuilder instanceof WorkflowGroupBuilder)
                    && m_rightsManager.getUserPermission(c, false).can(Permission.Right.READ)) {
                    addChildren(c, false, addCommonLinks, (WorkflowGroupBuilder)childBuilder, levels - 1, types);
                }
                // Owner is set here for every child that addCommonLinks did not run on: the trash
                // path (addCommonLinks false) and shallow children. Deep children with common links
                // get their owner from addCommonLinks. Every item needs an owner.
                if (!(deep && addCommonLinks)) {
                    childBuilder.owner(c.getPermissions().getOwnerName());
                }
                // The child is built and attached only after its own subtree was added, so nested
                // groups are complete when inserted.
                groupBuilder.addChild(childBuilder.build());
            }
        }
    }

    /** Adds links common to all repository items. */
    private <T extends RepositoryItemBuilder<?, ?>> T addCommonLinks(final RepositoryCacheItem item, final T builder) {
        // Every item gets a self link first; trash items point at their trash id rather than a
        // repository path.
        addSelfLink(item, builder);

        // Stays null for the root; the delete check below then treats a missing parent as allowing
        // deletion.
        Permission parentPerms = null;
        if (item.getParent() != null) {
            final URI parentUri = Repository.buildUri(m_baseUri, item.getParent().getFullEncodedPath());
            builder.addControl(Control.builder(Relation.UP, parentUri).build());
            parentPerms = m_rightsManager.getUserPermission(item.getParent(), false);
        }

        final Permission currentUserPerms = m_rightsManager.getUserPermission(item, false);
        final String encodedPath = item.getFullEncodedPath();

        // Trash items skip the permission, download, move, upload, delete and create controls
        // here; their delete and restore controls come from createTrash.
        if (!(item instanceof RepositoryCacheTrashItem)) {

            final URI permissionsUri = Permissions.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.PERMISSIONS, permissionsUri).build());

            if (currentUserPerms.can(Permission.Right.READ)) {
                final URI downloadUri = Download.buildUri(m_baseUri, encodedPath).normalize();
                // The download link is a URI template with an optional compressionLevel query
                // variable.
                builder.addControl(Control.builder(KnimeRelations.DOWNLOAD, downloadUri + "{?compressionLevel}")
                    .encoding(Encoding.Raw).title("Download repository item").build());
                // Moving needs a parent and is not offered for snapshots, so the root and
                // snapshots have no move control.
                if ((item.getParent() != null) && !(item instanceof RepositoryCacheSnapshotItem)) {
                    // A placeholder path is passed to the URI builder and swapped for the {path}
                    // template variable afterwards, so the variable appears in the final string as
                    // written. With encoded path /Examples/flow the template ends in
                    // {path}?from-repository=/Examples/flow{&move}.
                    final URI moveUri = Upload.buildUri(m_baseUri, "***replace***");
                    final String moveTemplate = moveUri.toString().replace("***replace***", "{path}")//
                        + "?from-repository=" + encodedPath//
                        + "{&move}";
                    builder.addControl(Control.builder(KnimeRelations.MOVE, moveTemplate).method(HttpMethod.PUT).build());
                }
            }

            if (currentUserPerms.can(Permission.Right.WRITE)) {
                // Writers can upload a new version of any item except a snapshot.
                if (!(item instanceof RepositoryCacheSnapshotItem)) {
                    final URI uploadUri = Upload.buildUri(m_baseUri, encodedPath);
                    builder.addControl(Control.builder(Relation.EDIT, uploadUri).method(HttpMethod.PUT)
                        .encoding(Encoding.Raw).title("Upload new version").accept("*/*").build());
                }

                // Deletion also needs write rights on the parent, since removing an item changes
                // the parent's content; the root has no parent and only needs its own write right.
                if ((parentPerms == null) || parentPerms.can(Permission.Right.WRITE)) {
                    final URI deleteUri = Repository.buildUri(m_baseUri, encodedPath);
                    // Snapshots get no deletePermanently option in their delete template; other
                    // items do.
                    final String addition = item instanceof RepositoryCacheSnapshotItem ? "" : "{?deletePermanently}";
                    builder.addControl(Control.builder(KnimeRelations.DELETE, deleteUri + addition)
                        .method(HttpMethod.DELETE).build());
                }

                if (item instanceof RepositoryCacheWorkflowGroupItem) {
                    final URI createUri = Repository.buildUri(m_baseUri, encodedPath);
                    // For a writable group, a new item is uploaded as raw content to the group
                    // path plus /{name}:data, while /{name} with no body creates a subgroup.
                    builder.addControl(Control.builder(KnimeRelations.UPLOAD, createUri + "/{name}:data")
                        .method(HttpMethod.PUT).encoding(Encoding.Raw).title("Upload a new item").accept("*/*")
                        .build());
                    builder.addControl(Control.builder(KnimeRelations.CREATE, createUri + "/{name}")
                        .method(HttpMethod.PUT).encoding(Encoding.None).title("Create a new workflow group").build());
                }
            }
        }

        // Workflows, templates and data items expose snapshot creation (with an optional comment)
        // and the snapshot list, regardless of the user's rights.
        if ((item instanceof RepositoryCacheWorkflowItem) || (item instanceof RepositoryCacheMetaTemplateItem) || (item instanceof RepositoryCacheDataItem)) {
            final URI snapshotUri = Snapshots.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.CREATE_SNAPSHOT, snapshotUri + "{?comment}")
                .method(HttpMethod.POST).title("Create a snapshot of this repository item").build());
            builder.addControl(Control.builder(KnimeRelations.SNAPSHOTS, snapshotUri).method(HttpMethod.GET).build());

        }
        // Only workflows and snapshots get an image link.
        if ((item instanceof RepositoryCacheWorkflowItem) || (item instanceof RepositoryCacheSnapshotItem)) {
            final URI imageUri = Image.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.IMAGE, imageUri).method(HttpMethod.GET)
                .title("View the workflow image").build());
        }

        // Trash items take the owner stored on the trash entry; all other items take it from their
        // permissions.
        if (item instanceof RepositoryCacheTrashItem) {
            builder.owner(((RepositoryCacheTrashItem)item).getOwner());
        } else {
            builder.owner(item.getPermissions().getOwnerName());
        }

        return builder;
    }

    /**
     * withLinks only affects workflows and asChild only affects workflows and groups; the other
     * kinds ignore both.
     */
    private RepositoryItemBuilder<?, ?> createItemBuilder(final RepositoryCacheItem item, final boolean withLinks,
        final boolean asChild) {
        if (item instanceof RepositoryCacheWorkflowGroupItem) {
            return createWorkflowGroup((RepositoryCacheWorkflowGroupItem)item, asChild);
        } else if (item instanceof RepositoryCacheWorkflowItem) {
            return createWorkflow((RepositoryCacheWorkflowItem)item, withLinks, asChild);
        } else if (item instanceof RepositoryCacheDataItem) {
            return createData((RepositoryCacheDataItem)item);
        } else if (item instanceof RepositoryCacheMetaTemplateItem) {
            return createTemplate((RepositoryCacheMetaTemplateItem)item);
        } else if (item instanceof RepositoryCacheTrashItem) {
            // A trash item reached here is translated without expanding its deleted group.
            return createTrash((RepositoryCacheTrashItem)item, false);
        } else if (item instanceof RepositoryCacheSnapshotItem) {
            return createSnapshot((RepositoryCacheSnapshotItem)item);
        } else {
            // Any cache item of a class not listed above fails here, naming its path and type.
            throw new IllegalStateException(//
                "Unhandled item type for '" + item.getFullPath() + "': " + item.getType());
        }
    }

    private URI getSelfUri(final RepositoryCacheItem item) {
        if (item instanceof RepositoryCacheTrashItem) {
            // Trash entries are addressed by their id under the trash resource, not by their
            // former path.
            return Trash.buildUri(m_baseUri, ((RepositoryCacheTrashItem)item).getId());
        } else {
            return Repository.buildUri(m_baseUri, item.getFullEncodedPath());
        }
    }

    /**
     * Create template item.
     */
    private static TemplateBuilder createTemplate(final RepositoryCacheMetaTemplateItem template) {
        return Template.builder(template.getFullPath());
    }

    /**
     * Create workflow item.
     */
    private WorkflowBuilder createWorkflow(final RepositoryCacheWorkflowItem workflow, final boolean withLinks,
        final boolean asChild) {
        // Only path and report flag are set unconditionally; links and metadata depend on the two
        // flags.
        final WorkflowBuilder builder = Workflow.builder(workflow.getFullPath()).hasReport(workflow.isReport());

        if (withLinks) {
            final String encodedPath = workflow.getFullEncodedPath();
            final URI jobsUri = Jobs.buildUri(m_baseUri, encodedPath);
            // Jobs and scheduled-jobs links are added for every workflow built with links,
            // independent of the user's rights.
            builder.addControl(Control.builder(KnimeRelations.JOBS, jobsUri).build());
            final URI scheduledJobsUri = ScheduledJobs.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.SCHEDULED_JOBS, scheduledJobsUri).build());

            // Synchronous execution controls need the EXECUTE right; the GET variant additionally
            // accepts input-parameters in its template.
            if (m_rightsManager.getUserPermission(workflow, false).can(Permission.Right.EXECUTE)) {
                final URI executionUri = Execution.buildUri(m_baseUri, encodedPath);
                builder.addControl(Control.builder(KnimeRelations.EXECUTION, executionUri + "{?format,reset,timeout}")
                    .method(HttpMethod.POST).output(MediaType.APPLICATION_JSON).build());
                builder.addControl(Control.builder(KnimeRelations.EXECUTION_VIA_GET,
                    executionUri + "{?format,reset,timeout,input-parameters}").method(HttpMethod.GET)
                    .output(MediaType.APPLICATION_JSON).build());

                final URI jobPoolUri = JobPool.buildUri(m_baseUri, encodedPath);
                // Job pool controls appear only when the workflow has a non-empty JOB_POOL
                // property; a missing property defaults to the empty string and is skipped.
                if (!workflow.getProperties().getOrDefault(RepositoryItemProperty.JOB_POOL, "").isEmpty()) {
                    builder.addControl(Control.builder(KnimeRelations.JOB_POOL, jobPoolUri + "{?format,timeout}")
                        .method(HttpMethod.POST).output(MediaType.APPLICATION_JSON).build());
                    builder.addControl(Control.builder(KnimeRelations.JOB_POOL_VIA_GET, jobPoolUri + "{?format,timeout}")
                        .method(HttpMethod.GET).output(MediaType.APPLICATION_JSON).build());
                }
            }

            final URI openAPIUri = OpenAPI.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.OPENAPI, openAPIUri + "{?showInUI}").build());

            final URI propertiesUri = Properties.buildUri(m_baseUri, encodedPath);
            builder.addControl(Control.builder(KnimeRelations.PROPERTIES, propertiesUri + "{?name}")
                .method(HttpMethod.GET).build());

            // Setting and deleting properties need WRITE, while reading them is offered to anyone
            // who sees the workflow.
            if (m_rightsManager.getUserPermission(workflow, false).can(Permission.Right.WRITE)) {
                builder.addControl(Control.builder(KnimeRelations.SET_PROPERTY, propertiesUri + "{?property-names}")
                    .method(HttpMethod.PUT).build());
                builder.addControl(
                    Control.builder(KnimeRelations.DELETE_PROPERTY, propertiesUri + "{?name}").method(HttpMethod.DELETE)
                        .build());
            }
        }

        // Metadata is left out for children to keep listings small; a missing meta info leaves all
        // five fields unset.
        if (!asChild) {
            final ServerItemMetaData metaInfo = workflow.getMetaInfo();
            if (metaInfo != null) {
                builder.description(metaInfo.getComment());
                builder.author(metaInfo.getAuthor());
                // An absent last-edited or created date is passed on as null rather than failing.
                builder.lastEditedOn(metaInfo.getLastEdited().orElse(null));
                builder.lastUploadedOn(metaInfo.getLastUploaded());
                builder.createdOn(metaInfo.getCreated().orElse(null));
            }
        }
        return builder;
    }

    /**
     * Create data item.
     */
    private static DataBuilder createData(final RepositoryCacheDataItem dataItem) {
        return Data.builder(dataItem.getFullPath(), dataItem.getLength());
    }

    /**
     * Create group item.
     */
    private static WorkflowGroupBuilder createWorkflowGroup(final RepositoryCacheWorkflowGroupItem group,
        final boolean asChild) {
        final WorkflowGroupBuilder builder =
            WorkflowGroup.builder(group.getFullPath().isEmpty() ? "/" : group.getFullPath());

        // Unlike workflows, groups carry no last-edited date, only description, author, upload and
        // creation dates.
        if (!asChild) {
            final ServerItemMetaData metaInfo = group.getMetaInfo();
            if (metaInfo != null) {
                builder.description(metaInfo.getComment());
                builder.author(metaInfo.getAuthor());
                builder.lastUploadedOn(metaInfo.getLastUploaded());
                builder.createdOn(metaInfo.getCreated().orElse(null));
            }
        }
        return builder;
    }

    /**
     * Create snapshot item.
     */
    private SnapshotBuilder createSnapshot(final RepositoryCacheSnapshotItem snapshot) {
        final SnapshotBuilder builder = //
            Snapshot.builder(snapshot.getFullPath())//
                .date(ZonedDateTime.ofInstant(snapshot.getDate().toInstant(), ZoneId.systemDefault()))//
                .comment(snapshot.getComment())//
                .creator(snapshot.getCreator())//
                .knimeVersion(snapshot.getKnimeVersion());

        // Restoring needs READ on the snapshot; the restore template uploads to {path} with
        // from-snapshot set to the snapshot's encoded path, using the same placeholder swap as the
        // move link.
        if (m_rightsManager.getUserPermission(snapshot, true).can(Permission.Right.READ)) {
            final URI restoreUri = Upload.buildUri(m_baseUri, "***replace***");
            final String restoreTemplate = restoreUri.toString().replace("***replace***", "{path}")//
                + "?from-snapshot=" + snapshot.getFullEncodedPath();
            builder.addControl(Control.builder(KnimeRelations.UPLOAD, restoreTemplate).method(HttpMethod.PUT).build());
        }
        return builder;
    }

    /**
     * Create trash item.
     */
    private TrashItemBuilder createTrash(final RepositoryCacheTrashItem trashItem, final boolean deep) {
        final RepositoryCacheItem deletedItem = trashItem.getDeletedItem();
        RepositoryItem translatedDeletedItem = null;

        final Permission permission = m_rightsManager.getUserPermission(deletedItem, false);
        // Only a readable, deleted group in deep mode has its subtree listed; that subtree carries
        // no links because addCommonLinks is false.
        if (permission.can(Permission.Right.READ) && (deletedItem instanceof RepositoryCacheWorkflowGroupItem) && deep) {
            final WorkflowGroupBuilder groupBuilder = createWorkflowGroup((RepositoryCacheWorkflowGroupItem)deletedItem, false);
            addChildren(deletedItem, deep, false, groupBuilder);
            groupBuilder.owner(deletedItem.getPermissions().getOwnerName());
            translatedDeletedItem = groupBuilder.build();

        } else {
            // Otherwise the deleted item is built alone, with links and metadata, even when it is
            // a group.
            final RepositoryItemBuilder<?, ?> deletedBuilder = createItemBuilder(deletedItem, true, false);
            // The owner of the deleted item comes from its own permissions, separate from the
            // trash entry's owner passed below.
            deletedBuilder.owner(deletedItem.getPermissions().getOwnerName());
            translatedDeletedItem = deletedBuilder.build();
        }

        final TrashItemBuilder builder = //
            TrashItem.builder(translatedDeletedItem, //
                trashItem.getDeletionDate(), //
                trashItem.getRepositoryPath(),//
                trashItem.getId(),//
                trashItem.getOwner(),//
                trashItem.getUser()//
            );

        // Permanent deletion from the trash needs WRITE on the trash entry's permissions and
        // targets its trash id URI.
        if (m_rightsManager.getUserPermission(trashItem.getPermissions()).can(Permission.Right.WRITE)) {
            final URI deleteUri = getSelfUri(trashItem);
            builder.addControl(Control.builder(KnimeRelations.DELETE, deleteUri).method(HttpMethod.DELETE).build());
        }

        // Restoring needs READ on the trash entry; the template uploads to {path} with from-trash
        // set to the entry id.
        if (m_rightsManager.getUserPermission(trashItem.getPermissions()).can(Permission.Right.READ)) {
            final URI restoreUri = Upload.buildUri(m_baseUri, "***replace***");
            final String restoreTemplate = restoreUri.toString().replace("***replace***", "{path}")//
                + "?from-trash=" + trashItem.getId();
            builder.addControl(Control.builder(KnimeRelations.UPLOAD, restoreTemplate).method(HttpMethod.PUT).build());
        }
        return builder;
    }

    /**
     * Add self link and return the builder.
     */
    private <T extends RepositoryItemBuilder<?, ?>> T addSelfLink(final RepositoryCacheItem item, final T builder) {
        // Returns the same builder typed as given, so callers such as addCommonLinks can keep
        // chaining on the concrete builder type.
        builder.addControl(Control.builder(Relation.SELF, getSelfUri(item)).build());
        return builder;
    }
}

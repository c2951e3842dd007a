package com.talbetia.enterprise.server.rest.api;

import com.talbetia.enterprise.server.mason.Namespace;
import com.talbetia.enterprise.server.mason.Relation;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Collection of {@link Relation}s of KNIME resources.
 */
@NonNullByDefault
public final class KnimeRelations {

    /**
     * Only static Relation constants live here, so the class is never instantiated.
     * KNIME_SERVER_NAMESPACE must stay declared above every Relation: static fields initialize in
     * textual order, and each Relation.create call reads the namespace. Every constant below pairs
     * that namespace with a distinct lowercase, hyphenated name. Reusing a name would give two
     * constants that name the same relation.
     */
    private KnimeRelations() {
        // Prevents instantiation
    }

    /** Namespace of KNIME REST resources relations. */
    public static final Namespace KNIME_SERVER_NAMESPACE = new Namespace("knime", "http://rels.example/server/rels#");

    /** Relation to a V4 entry resource. */
    public static final Relation V4 = Relation.create(KNIME_SERVER_NAMESPACE, "v4");

    /** Relation to a resource that serves entity resources in the KNIME server repository. */
    public static final Relation REPOSITORY = Relation.create(KNIME_SERVER_NAMESPACE, "repository");

    /** Relation to a permissions resource. */
    public static final Relation PERMISSIONS = Relation.create(KNIME_SERVER_NAMESPACE, "permissions");

    /** Relation to a change-permission job. */
    public static final Relation CHANGE_PERMISSIONS = Relation.create(KNIME_SERVER_NAMESPACE, "change-permissions");

    /** Relation to a resource that serves repository items. */
    public static final Relation REPOSITORY_ITEM = Relation.create(KNIME_SERVER_NAMESPACE, "repository-item");

    /** Relation to a resource that serves workflow items or refers to a workflow item. */
    public static final Relation WORKFLOW = Relation.create(KNIME_SERVER_NAMESPACE, "workflow");

    /** Relation to a resource that lists jobs. */
    public static final Relation JOBS = Relation.create(KNIME_SERVER_NAMESPACE, "jobs");

    /** Relation to a resource used to generate new job resources. */
    public static final Relation NEW_JOB = Relation.create(KNIME_SERVER_NAMESPACE, "new-job");

    /** Relation to a resource to trigger job execution. */
    public static final Relation EXECUTE_JOB = Relation.create(KNIME_SERVER_NAMESPACE, "execute-job");

    /** Relation to a resource used to cancel and remove a job. */
    public static final Relation CANCEL = Relation.create(KNIME_SERVER_NAMESPACE, "cancel");

    /** Relation to a job pool resource. */
    public static final Relation JOB_POOL = Relation.create(KNIME_SERVER_NAMESPACE, "job-pool");

    /**
     * Relation to a job pool resource that is accessible via GET.
     */
    public static final Relation JOB_POOL_VIA_GET = Relation.create(KNIME_SERVER_NAMESPACE, "job-pool-via-get");

    /** Relation to an execution sub-resource. */
    public static final Relation EXECUTION = Relation.create(KNIME_SERVER_NAMESPACE, "execution");

    /**
     * Relation to an execution resource that is accessible via GET.
     */
    public static final Relation EXECUTION_VIA_GET = Relation.create(KNIME_SERVER_NAMESPACE, "execution-via-get");

    /** Relation to a report sub-resource. */
    public static final Relation REPORT = Relation.create(KNIME_SERVER_NAMESPACE, "report");

    /** Relation to the delete sub-resource. */
    public static final Relation DELETE = Relation.create(KNIME_SERVER_NAMESPACE, "delete");

    /** Relation to an output resource. */
    public static final Relation OUTPUT_RESOURCE = Relation.create(KNIME_SERVER_NAMESPACE, "output-resource");

    /** Relation to node recommendations resource. */
    public static final Relation NODE_RECOMMENDATIONS =
        Relation.create(KNIME_SERVER_NAMESPACE, "node-recommendations");

    /** Relation to an administration resource. */
    public static final Relation ADMIN = Relation.create(KNIME_SERVER_NAMESPACE, "admin");

    /** Relation to a license info resource. */
    public static final Relation LICENSE_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "license-info");

    /**
     * Relation to an master license info resource.
     */
    public static final Relation MASTER_LICENSE_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "master-license-info");

    /**
     * Relation to a library info resource.
     */
    public static final Relation LIBRARY_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "library-info");

    /** Relation to a license server resource. */
    public static final Relation LICENSE_SERVER = Relation.create(KNIME_SERVER_NAMESPACE, "license-server");

    /** Relation to a license request resource. */
    public static final Relation REQUEST_LICENSE = Relation.create(KNIME_SERVER_NAMESPACE, "request-license");

    /** Relation to a core token info resource. */
    public static final Relation CORE_TOKEN_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "core-token-info");

    /** Relation to an executor info resource. */
    public static final Relation EXECUTOR_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "executor-info");

    /** Relation to a license upload resource. */
    public static final Relation LICENSE_UPLOAD = Relation.create(KNIME_SERVER_NAMESPACE, "license-upload");

    /** Relation to a resource to create new items. */
    public static final Relation CREATE = Relation.create(KNIME_SERVER_NAMESPACE, "create");

    /** Relation to a resource to upload items. */
    public static final Relation UPLOAD = Relation.create(KNIME_SERVER_NAMESPACE, "upload");

    /** Relation to a resource to download items. */
    public static final Relation DOWNLOAD = Relation.create(KNIME_SERVER_NAMESPACE, "download");

    /** Relation to a resource to execute items. */
    public static final Relation EXECUTE = Relation.create(KNIME_SERVER_NAMESPACE, "execute");

    /** Relation to a session resource. */
    public static final Relation SESSION = Relation.create(KNIME_SERVER_NAMESPACE, "session");

    /** Relation to a session resource to which logout is sent. */
    public static final Relation LOGOUT = Relation.create(KNIME_SERVER_NAMESPACE, "logout");

    /** Relation to a token resource, either a session token or an access token. */
    public static final Relation ACCESS_TOKEN = Relation.create(KNIME_SERVER_NAMESPACE, "access-token");

    /** Relation to a users resource. */
    public static final Relation USERS = Relation.create(KNIME_SERVER_NAMESPACE, "users");

    /** Relation to a user resource. */
    public static final Relation USER = Relation.create(KNIME_SERVER_NAMESPACE, "user");

    /** Relation to a role resource / list of role operations. */
    public static final Relation ROLES = Relation.create(KNIME_SERVER_NAMESPACE, "roles");

    /** Relation to the status of an item. */
    public static final Relation STATUS = Relation.create(KNIME_SERVER_NAMESPACE, "status");

    /**
     * Relation to a job logs resource.
     */
    public static final Relation LOGS = Relation.create(KNIME_SERVER_NAMESPACE, "logs");

    /** Relation to the trash repository resource. */
    public static final Relation TRASH = Relation.create(KNIME_SERVER_NAMESPACE, "trash");

    /** Relation to a scheduled jobs resource. */
    public static final Relation SCHEDULED_JOBS = Relation.create(KNIME_SERVER_NAMESPACE, "scheduled-jobs");

    /** Relation to a resource used to generate new scheduled job resources. */
    public static final Relation NEW_SCHEDULED_JOB = Relation.create(KNIME_SERVER_NAMESPACE, "new-scheduled-job");

    /**
     * Relation that generates a new resource that swaps something, e.g. the current workflow with a different version
     * in the repository.
     */
    public static final Relation SWAP = Relation.create(KNIME_SERVER_NAMESPACE, "swap");

    /**
     * Relation to an OpenAPI resource.
     */
    public static final Relation OPENAPI = Relation.create(KNIME_SERVER_NAMESPACE, "openapi");

    /**
     * Relation to a configuration resource.
     */
    public static final Relation CONFIGURATION = Relation.create(KNIME_SERVER_NAMESPACE, "configuration");

    /**
     * Relation to a profiles resource.
     */
    public static final Relation PROFILES = Relation.create(KNIME_SERVER_NAMESPACE, "profiles");
    /**
     * Relation to a profile download resource.
     */
    public static final Relation PROFILE_DOWNLOAD = Relation.create(KNIME_SERVER_NAMESPACE, "profile-download");

    /** Relation to the next page in paged resources. */
    public static final Relation NEXT_PAGE = Relation.create(KNIME_SERVER_NAMESPACE, "next-page");

    /** Relation to the previous page in paged resources. */
    public static final Relation PREVIOUS_PAGE = Relation.create(KNIME_SERVER_NAMESPACE, "previous-page");

    /** Relation to a resource that can be used to create snapshot */
    public static final Relation CREATE_SNAPSHOT = Relation.create(KNIME_SERVER_NAMESPACE, "create-snapshot");

    /**
     * Relation to a resource that serves snapshots of the current resource (e.g. a workflow).
     */
    public static final Relation SNAPSHOTS = Relation.create(KNIME_SERVER_NAMESPACE, "snapshots");

    /** Relation to a resource that can be used to move items. */
    public static final Relation MOVE = Relation.create(KNIME_SERVER_NAMESPACE, "move");

    /**
     * Relation to image.
     */
    public static final Relation IMAGE = Relation.create(KNIME_SERVER_NAMESPACE, "image");

    /**
     * Relation to property info.
     */
    public static final Relation PROPERTY_INFO = Relation.create(KNIME_SERVER_NAMESPACE, "property-info");

    /**
     * Relation to properties.
     */
    public static final Relation PROPERTIES = Relation.create(KNIME_SERVER_NAMESPACE, "properties");

    /**
     * Relation to set a property.
     */
    public static final Relation SET_PROPERTY = Relation.create(KNIME_SERVER_NAMESPACE, "set-property");

    /**
     * Relation to delete property.
     */
    public static final Relation DELETE_PROPERTY = Relation.create(KNIME_SERVER_NAMESPACE, "delete-property");

    /**
     * Relation to workflow authentications list.
     */
    public static final Relation WORKFLOW_AUTHENTICATION_LIST =
        Relation.create(KNIME_SERVER_NAMESPACE, "workflow-authentication-list");

    /**
     * Relation to workflow authentications create.
     */
    public static final Relation WORKFLOW_AUTHENTICATION_CREATE =
        Relation.create(KNIME_SERVER_NAMESPACE, "workflow-authentication-create");

    /**
     * Relation to workflow authentications delete.
     */
    public static final Relation WORKFLOW_AUTHENTICATION_DELETE =
        Relation.create(KNIME_SERVER_NAMESPACE, "workflow-authentication-delete");

    /**
     * Relation to workflow summary.
     */
    public static final Relation WORKFLOW_SUMMARY = Relation.create(KNIME_SERVER_NAMESPACE, "workflow-summary");

    /**
     * Relation to stopping an executor.
     */
    public static final Relation STOP_EXECUTOR = Relation.create(KNIME_SERVER_NAMESPACE, "stop-executor");

    /**
     * Relation to changing an executor.
     */
    public static final Relation CHANGE_EXECUTOR = Relation.create(KNIME_SERVER_NAMESPACE, "change-executor");

    /**
     * Relation to noVNC.
     */
    public static final Relation NO_VNC = Relation.create(KNIME_SERVER_NAMESPACE, "novnc");

    /**
     * Relation to a new execution context.
     */
    public static final Relation NEW_EXECUTION_CONTEXT = Relation.create(KNIME_SERVER_NAMESPACE, "new-execution-context");
}

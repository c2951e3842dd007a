/*
 * Client for a hub-style repository and execution service, layered on RestServerContent. It
 * resolves repository items by path or by "*"-prefixed id, builds the REST clients for items,
 * jobs, schedules and configurations, and creates jobs and schedules, polling a freshly created
 * job with growing sleeps until it has loaded. getRepositoryRootEndpoints fetches the account
 * identity, which records the user's account id and both forms of the user's root path. The client
 * builders and getRepositoryRootItems read those fields, so roots must be resolved before they
 * take effect. Every permission operation throws UnsupportedOperationException.
 */
package com.talbetia.enterprise.client.rest;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.Type;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.InputStream;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.eclipse.core.runtime.CoreException;
import org.knime.core.util.JsonUtil;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.pathresolve.SpaceVersion;

import lombok.SneakyThrows;

/**
 * A JAX-RS client for KNIME Hub. This class generally tracks the KNIME Hub REST-Interface.
 */
public final class HubContent extends RestServerContent {

    /**
     * Added with the value below only for ids and for the user's own root, so the response also
     * lists the spaces that contribute to that item.
     */
    private static final String CONTRIB_SPACES_QUERY_PARAM = "contribSpaces";

    private static final String CONTRIB_SPACES_QUERY_VALUE = "children";

    /**
     * Sent with the value below on every single-item request built by createRepositoryItemClient.
     */
    private static final String DETAILS_QUERY_PARAMETER = "details";

    private static final String DETAILS_QUERY_VALUE = "full";

    /** Service address for calls to the execution service, overrides the default execution address */
    private static final String EXECUTION_SERVICE_ADDRESS =
        System.getProperty("com.talbetia.enterprise.execution.service.address");

    /**
     * Appended to getRestAddress and followed by an account id that getExecutionContexts prefixes
     * with "account:" when needed.
     */
    private static final String EXECUTION_CONTEXTS_LOCATION = "/v4/execution-contexts/";

    /**
     * Set to true only by createConfigurationRepresentiationClient, whose response
     * getConfigurationRepresentation then reads.
     */
    private static final String INCLUDE_REPRESENTATION_QUERY_PARAM = "includeRepresentation";

    /**
     * Public; given either the raw version string (getFullRepositoryItem) or
     * SpaceVersion.getVersion() (job and schedule creation).
     */
    public static final String SPACE_VERSION_QUERY_PARAM = "spaceVersion";

    /** Jobs are loaded synchronously if the execution context's default load timeout is below this duration */
    private static final Duration MAX_SYNC_JOB_LOAD_TIMEOUT = Duration.ofSeconds(40);

    /**
     * Maps the zero-based poll attempt to the sleep in milliseconds before it. The ranges cover
     * every non-negative int, so get(counter) always finds a value while counter stays
     * non-negative. Example: attempts 0 to 19 sleep 5×1000 + 5×2000 + 10×3000 = 45000 ms in total,
     * and each later attempt sleeps 5000 ms.
     */
    private static final RangeMap<Integer, Long> JOB_LOAD_WAIT_TIMES = TreeRangeMap.create();
    static {
        // number of attempts vs time to wait before the next one [ms]
        JOB_LOAD_WAIT_TIMES.put(Range.closed(0, 4), 1000l);
        JOB_LOAD_WAIT_TIMES.put(Range.closed(5, 9), 2000l);
        JOB_LOAD_WAIT_TIMES.put(Range.closed(10, 19), 3000l);
        JOB_LOAD_WAIT_TIMES.put(Range.atLeast(20), 5000l);
    }

    /**
     * When true, getRepositoryRootEndpoints returns one root without account names and never
     * fetches the identity.
     */
    private final boolean m_isExampleServer;

    /**
     * Returned by getRepositoryFetchers and given the user's name-based root path, so paths using
     * the user name also resolve.
     */
    private final HubRepositoryFetcherMap m_hubRepositoryFetchers = new HubRepositoryFetcherMap();

    /**
     * Written by getCurrentAccountIdentity. While it is null, getRepositoryRootItems finds no user
     * root and returns the inherited list unchanged.
     */
    private String m_userAccountId;

    /**
     * Written with the next field by getRepositoryRootEndpoints. Until then, only "*" ids get the
     * contributing-spaces query in the client builders.
     */
    private String m_userRootWithId;

    private String m_userRootWithName;

    /**
     * Uses the same setup as the three-argument constructor, as a regular hub rather than the
     * example one.
     */
    public HubContent(final RestAuthenticator authenticator, final String root) {
        this(authenticator, root, false);
    }

    public HubContent(final RestAuthenticator authenticator, final String root, final boolean isExampleServer) {
        super(authenticator, root);
        m_isExampleServer = isExampleServer;
    }

    /**
     * Takes timeouts instead of a root, and the result is never treated as the example server.
     */
    public HubContent(final RestAuthenticator authenticator, final Duration connectionTimeout,
        final Duration readTimeout) {
        super(authenticator, connectionTimeout, readTimeout);
        m_isExampleServer = false;
    }

    /**
     * Without an authenticated session, this makes one direct request without credentials and maps
     * failures to empty. Otherwise it asks each repository fetcher and returns an item from any
     * fetcher that knows the id, or empty when none does.
     */
    public synchronized Optional<RepositoryItem> getRepositoryItemById(final String id) {
        if ((getAuthenticator() == null) || !getAuthenticator().isAuthenticated()) {
            return getFullRepositoryItemNoAuth(id);
        } else {
            final var fetchers = getRepositoryFetchers().getFetchers();
            return fetchers.stream() //
                .map(f -> f.getRepositoryItemById(id).orElse(null)) //
                .filter(Objects::nonNull) //
                .findAny();
        }
    }

    /**
     * SneakyThrows lets the checked exception from mapToException leave undeclared. The client is
     * built before the try so the optional version query can be added, and the try still closes
     * it. A non-2xx status becomes an exception that carries the response body.
     */
    @SneakyThrows
    public synchronized RepositoryItem getFullRepositoryItem(final String path, final String spaceVersion) {
        final WebClient client = createRepositoryItemClient(path);
        if (spaceVersion != null) {
            client.query(SPACE_VERSION_QUERY_PARAM, spaceVersion);
        }
        try (client) {
            try (var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    var response = client.get()) {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    var msg = String.format("An error occurred while accessing file '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return response.readEntity(RepositoryItem.class);
            }
        }
    }

    /**
     * Passes a null authenticator so the request carries no credentials. Unlike
     * getFullRepositoryItem, a non-2xx status is only logged at debug level and yields an empty
     * Optional.
     */
    @SneakyThrows
    private Optional<RepositoryItem> getFullRepositoryItemNoAuth(final String id) {
        try (var client = createRepositoryItemClient(id, null)) {
            try (var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    var response = client.get()) {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    var msg = String.format("An error occurred while accessing file '%s': %s", id,
                        response.readEntity(String.class));
                    LOGGER.debug(msg);
                    return Optional.empty();
                }
                return Optional.of(response.readEntity(RepositoryItem.class));
            }
        }
    }

    @Override
    public synchronized Optional<RepositoryItem> getRepositoryItem(final String pathOrId) {
        if (pathOrId.contains("*")) {
            var id = StringUtils.substringAfterLast(pathOrId, "/");
            return getRepositoryItemById(id);
        }
        return super.getRepositoryItem(pathOrId);
    }

    /**
     * A non-blank system property wins; otherwise the inherited execution address is used.
     */
    @Override
    public String getExecutionAddress() {
        return !StringUtils.isBlank(EXECUTION_SERVICE_ADDRESS) ? EXECUTION_SERVICE_ADDRESS : super.getExecutionAddress();
    }

    /**
     * This and the next three permission methods throw for both UUID and path arguments, so
     * callers must check isHubServerContent first.
     */
    @Override
    public RepositoryItemPermissions getPermissions(final UUID id) {
        throw new UnsupportedOperationException(
            "Retrieving permissions by UUID is only available on KNIME Server, not KNIME Hub.");
    }

    @Override
    public synchronized void changePermissions(final UUID id, final RepositoryItemPermissions permission) {
        throw new UnsupportedOperationException(
            "Changing permissions by UUID is only available on KNIME Server, not KNIME Hub.");
    }

    @Override
    public synchronized RepositoryItemPermissions getPermissions(final String path) {
        throw new UnsupportedOperationException(
            "Retrieving permissions by path is only available on KNIME Server, not KNIME Hub.");
    }

    @Override
    public synchronized void changePermissions(final String path, final RepositoryItemPermissions permission,
        final boolean changeRecursively, final boolean changeOwner) {
        throw new UnsupportedOperationException(
            "Changing permissions by path is only available on KNIME Server, not KNIME Hub.");
    }

    /**
     * A missing "configuration" key yields an empty object instead of null, so callers can read it
     * without a null check.
     */
    @Override
    protected JsonObject getConfiguration(final JsonObject obj) {
        final var conf = obj.getJsonObject("configuration");
        return conf == null ? JsonValue.EMPTY_JSON_OBJECT : conf;
    }

    /**
     * Requests the item path with ":configuration" appended, asking for the representation too.
     */
    @Override
    WebClient createConfigurationRepresentiationClient(final String path) {
        return createClient(getRepositoryPath() + path + ":configuration")
                .query(INCLUDE_REPRESENTATION_QUERY_PARAM, true);
    }

    @Override
    protected JsonObject getConfigurationRepresentation(final JsonObject obj) {
        final var conf = obj.getJsonObject("configurationRepresentation");
        return conf == null ? JsonValue.EMPTY_JSON_OBJECT : conf;
    }

    /**
     * Identifies the workflow by its item id when the path resolves to an item that has one;
     * otherwise it sends the path run through queryEncodeAndReplacePlus. The path lookup runs on
     * every call, before the client is built.
     */
    private WebClient
        createNewExecutionClient(final String path, final String endpoint) {
        final Optional<RepositoryItem> wf = getRepositoryItem(path);
        return createClient(endpoint).query("workflowUri",
            wf.flatMap(RepositoryItem::getItemId).orElse(queryEncodeAndReplacePlus(path)));
    }

    /**
     * The destination goes through the same queryEncodeAndReplacePlus call as the workflowUri in
     * createNewExecutionClient.
     */
    @Override
    protected WebClient createSaveJobAsWorkflowClient(final UUID jobId, final String destination) {
        return createClient(getExecutionAddress() + "/v4/jobs/" + jobId + "/as-workflow") //
            .query("destination", queryEncodeAndReplacePlus(destination));
    }

    @Override
    public boolean isHubServerContent() {
        return true;
    }

    /**
     * Asks for the whole subtree (deep=true) of the root. The leading slash is removed before path
     * encoding and appending to the repository path.
     */
    @Override
    WebClient createRepositoryFetchingClient(final String root) {
        var client = createClient(getRepositoryPath() + HttpUtils.pathEncode(removePrecedingSlash(root)))
            .query("deep", true);
        if (StringUtils.startsWith(root, "*") || root.equals(m_userRootWithId) || root.equals(m_userRootWithName)) {
            // for ids and the user's own root, also request the contributing spaces
            client.query(CONTRIB_SPACES_QUERY_PARAM, CONTRIB_SPACES_QUERY_VALUE);
        }
        return client;
    }

    @Override
    WebClient createRepositoryItemClient(final String pathOrId) {
        return createRepositoryItemClient(pathOrId, getAuthenticator());
    }

    /**
     * The explicit authenticator lets getFullRepositoryItemNoAuth pass null. The
     * contributing-spaces rule matches createRepositoryFetchingClient.
     */
    private WebClient createRepositoryItemClient(final String pathOrId, final RestAuthenticator authenticatior) {
        var client = createClient(getRepositoryPath() + HttpUtils.pathEncode(removePrecedingSlash(pathOrId)),
            authenticatior).query(DETAILS_QUERY_PARAMETER, DETAILS_QUERY_VALUE);
        if (StringUtils.startsWith(pathOrId, "*") || pathOrId.equals(m_userRootWithId)
            || pathOrId.equals(m_userRootWithName)) {
            // for ids and the user's own root, also request the contributing spaces
            client.query(CONTRIB_SPACES_QUERY_PARAM, CONTRIB_SPACES_QUERY_VALUE);
        }
        return client;
    }

    /**
     * Leading and trailing slashes are stripped before encoding, so "/acc/" and "acc" address the
     * same job list.
     */
    @Override
    WebClient createJobFetchingClient(final String fullyQualifiedAccountId) {
        return createClient(
            getExecutionAddress() + "/v4/jobs/" + HttpUtils.pathEncode(StringUtils.strip(fullyQualifiedAccountId, "/")));
    }

    @Override
    WebClient createScheduleFetchingClient(final String fullyQualifiedAccountId) {
        return createClient(getExecutionAddress() + "/v4/deployments/"
            + HttpUtils.pathEncode(StringUtils.strip(fullyQualifiedAccountId, "/")) + "/schedules");
    }

    /**
     * Always empty: this content never issues a JWT.
     */
    @Override
    public Optional<String> createJWT() throws CoreException {
        return Optional.empty();
    }

    /**
     * On the example server, one root is returned with an empty account id and the mountpoint root
     * as both paths. Otherwise each call fetches the identity, which also sets m_userAccountId,
     * records both user root paths, and adds one root per team.
     */
    @Override
    protected List<RepositoryRootEndpointInfo> getRepositoryRootEndpoints() {
        var mountpointRoot = getMountPointRoot();
        // the example hub has a single root without account names
        if (m_isExampleServer) {
            return List.of(new RepositoryRootEndpointInfo("", mountpointRoot, mountpointRoot));
        }
        // otherwise, we assign the account names and add all teams the user is a member of
        var roots = new ArrayList<RepositoryRootEndpointInfo>();
        // add user
        var account = getCurrentAccountIdentity();
        // Prefers "fullyQualifiedId" and falls back to "id". The fallback is evaluated eagerly as
        // an argument, so "id" must be present either way.
        var userId = account.getString("fullyQualifiedId", account.getString("id"));
        m_userRootWithId = mountpointRoot + "/" + account.getString("id");
        m_userRootWithName = mountpointRoot + "/" + account.getString("name");
        roots.add(new RepositoryRootEndpointInfo(userId, m_userRootWithId, m_userRootWithName));
        // lets the fetchers map paths that use the user name as well as the id
        m_hubRepositoryFetchers.setRootPathWithUserName(m_userRootWithName);
        // add teams
        var teams = account.getOrDefault("teams", JsonValue.EMPTY_JSON_ARRAY).asJsonArray();
        for (JsonValue t : teams) {
            var team = t.asJsonObject();
            var teamId = team.getString("fullyQualifiedId", team.getString("id"));
            var pathWithTeamId = mountpointRoot + "/" + team.getString("id");
            var pathWithTeamName = mountpointRoot + "/" + team.getString("name");
            roots.add(new RepositoryRootEndpointInfo(teamId, pathWithTeamId, pathWithTeamName));
        }
        return roots;
    }

    /**
     * Get execution contexts for workflow
     *
     * @param workflow the workflow to fetch the execution contexts for
     * @return the array of execution contexts
     */
    @SneakyThrows
    public JsonArray getExecutionContexts(final RepositoryItem workflow) {
        var accountId = workflow.getOwnerAccountId() //
            .orElseThrow(() -> new RuntimeException(String.format(
                "Unable to fetch execution contexts for workflow '%s' since no owner account id provided.",
                workflow.getPath())));
        accountId = StringUtils.startsWith(accountId, "account:") ? accountId : "account:" + accountId;
        try (var client = createClient(getRestAddress() + EXECUTION_CONTEXTS_LOCATION + accountId)) {
            try (var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    var response = client.get()) {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    var msg = String.format(
                        "An error occurred while fetching the execution contexts of workflow '%s': %s",
                        workflow.getPath(), response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                try (JsonReader jsonReader =
                    JsonUtil.getProvider().createReader(response.readEntity(InputStream.class))) {
                    return jsonReader.readObject().getJsonArray("executionContexts");
                }
            }
        }
    }

    /**
     * Get identity (name, id, type) of current user
     *
     * @return identity object
     */
    @SneakyThrows
    public JsonObject getCurrentAccountIdentity() {
        try (var client = createClient(getRestAddress() + "/v4/accounts/identity")) {
            try (var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    var response = client.get()) {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    var msg = String.format("An error occurred while fetching the current account's identity: %s",
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                try (JsonReader jsonReader =
                    JsonUtil.getProvider().createReader(response.readEntity(InputStream.class))) {
                    JsonObject obj = jsonReader.readObject();
                    m_userAccountId = obj.getString("id");
                    return obj;
                }
            }
        }
    }

    /**
     * @return All {@link Type#Space} repository items underneath all account/user roots this user has access to.
     */
    public List<RepositoryItem> getSpacesForCurrentUser() {
        return getRepositoryRootEndpoints().stream() //
            .map(r -> (WorkflowGroup)fetchRepositoryItem(r.getPathWithAccountName())) //
            .map(WorkflowGroup::getChildren).filter(Objects::nonNull) //
            .flatMap(Collection::stream) //
            .filter(c -> c.getType() == Type.Space).collect(Collectors.toList());
    }

    /**
     * @param id of a workflow, space or workflow group
     * @return List of versions of a Space that is parent of the repository item with the given id.
     */
    @SneakyThrows
    public List<SpaceVersion> getSpaceVersionsByRepositoryItemId(final String id) {
        var authenticator = getAuthenticator();
        var item = getRepositoryItem(id);
        var itemId = item.flatMap(RepositoryItem::getItemId).orElseThrow(() -> new NoSuchElementException(
                String.format("The KNIME Hub item does not exist or cannot be accessed. "
                    + "Please connect to your KNIME Hub if you have not already done so.", id)));
        try(var client = RestServerContent.createClient(authenticator.getServerAddress(), authenticator);
                var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                var response = client.path("repository/{id}/versions", itemId).get()) {

            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                throw mapToException(response.getStatus(), response.readEntity(String.class));
            }

            return asSpaceVersionList(response);
        }
    }

    /**
     * Each entry of "versions" must carry version, title, author and createdOn, or
     * getInt/getString throws.
     */
    private static List<SpaceVersion> asSpaceVersionList(final Response response) {
        final JsonObject jsonResponse = asJsonObject(response);
        return jsonResponse.getJsonArray("versions").stream()
                .map(JsonValue::asJsonObject)
                .map(json -> new SpaceVersion(
                        json.getInt("version"),
                        json.getString("title"),
                        json.getString("author"),
                        json.getString("createdOn")
                ))
                .collect(Collectors.toList());
    }

    /**
     * Reads the whole response entity as a stream and parses it as one JSON object.
     */
    @SneakyThrows
    private static JsonObject asJsonObject(final Response response) throws JsonException {
        try (final JsonReader jsonReader = JsonUtil.getProvider().createReader(response.readEntity(InputStream.class))) {
            return jsonReader.readObject();
        }
    }

    /**
     * Posts the schedule body to the deployments schedules endpoint, identifying the workflow as
     * createNewExecutionClient does. A given space version is sent as a query parameter; a non-2xx
     * status becomes a mapped exception.
     */
    @SneakyThrows
    @Override
    public ScheduledJobInfo createScheduledJob(final String path, final ScheduledJobInfo info, final SpaceVersion spaceVersion) {
        try (WebClient client = createNewExecutionClient(path,
                getExecutionAddress() + "/v4/deployments/" + removePrecedingSlash("/schedules"))
                .header("Content-Type", "application/json")) {
            if (spaceVersion != null) {
                client.query(SPACE_VERSION_QUERY_PARAM, spaceVersion.getVersion());
            }
            try (var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    var response = client.post(createScheduleDeploymentCreationBody(info))) {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    var msg = String.format("An error occurred during the creation of a job for '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return response.readEntity(ScheduledJobInfo.class);
            }
        }
    }

    /**
     * The schedule's UUID follows the "schedule:" segment directly in the deployment path.
     */
    @Override
    protected WebClient createScheduledJobClient(final UUID id) {
        return createClient(getExecutionAddress() + "/v4/deployments/" + removePrecedingSlash("/schedule:") + id);
    }

    /**
     * Converts the whole info object to JSON with the shared Jackson mapper, then copies it with
     * "name" taken from the target name and "executionContext" as a string.
     */
    private static JsonObject createScheduleDeploymentCreationBody(final ScheduledJobInfo info) {
        final JsonObject infoJson = ObjectMapperUtil.getInstance().getObjectMapper().convertValue(info, JsonObject.class);
        return JsonUtil.getProvider().createObjectBuilder(infoJson)
                .add("name", info.getTargetName())
                .add("executionContext", info.getExecutionContext()
                        .map(Object::toString).orElse(null))
                .build();
    }

    /**
     * Builds a new features object on each call, bound to this content.
     */
    @Override
    public ServerFeatures getServerFeatures() {
        return new HubFeatures(this);
    }

    /**
     * Copied to a local so the lambda can read it and it stays fixed for the whole call. The user
     * root is the first root item owned by the current account.
     */
    @Override
    public synchronized List<RepositoryItem> getRepositoryRootItems() {
        // prepend the parents of the spaces in the user's root that are owned by other accounts
        String userAccountId = m_userAccountId;
        var rootItems = super.getRepositoryRootItems();
        var userRoot = rootItems.stream() //
            .filter(i -> userAccountId != null && userAccountId.equals(i.getOwnerAccountId().orElse(null))) //
            .findFirst();
        if (userRoot.isEmpty()) {
            return rootItems;
        }
        // For each other account owning spaces in the user's root, the parent of its first such
        // space is looked up once. Example: two spaces of account A and one of account B give at
        // most two parents, which are put before the inherited roots. Spaces without an owner id
        // form one group.
        var owners = new HashSet<String>();
        var collaborations = new ArrayList<RepositoryItem>();
        for (RepositoryItem space : ((WorkflowGroup)userRoot.get()).getChildren()) {
            if (!userAccountId.equals(space.getOwnerAccountId().orElse(null))
                && owners.add(space.getOwnerAccountId().orElse(""))) {
                RepositoryItem spaceParent = getRepositoryItem(StringUtils.substringBeforeLast(space.getPath(), "/")) //
                    .orElse(null);
                // The owner stays in the set, so a failed parent lookup is not retried for that
                // owner's other spaces.
                if (spaceParent == null) {
                    LOGGER.debug(String.format("No parent repository item for '%s' found", space.getPath()));
                    continue;
                }
                collaborations.add(spaceParent);
            }
        }
        if (collaborations.isEmpty()) {
            return rootItems;
        }
        collaborations.addAll(rootItems);
        return collaborations;
    }

    @Override
    FetcherMap<RepositoryFetcher> getRepositoryFetchers() {
        return m_hubRepositoryFetchers;
    }

    /**
     * The body carries the configuration and, when given, the execution context's id. Loading is
     * asynchronous unless the context's ISO-8601 "defaultLoadTimeout" (default PT10M) is under 40
     * seconds: PT30S switches to synchronous loading, while PT10M stays asynchronous. An
     * unparsable timeout keeps asynchronous loading.
     */
    @SneakyThrows
    @Override
    public WorkflowJob createWorkflowJob(final String path, final JsonObject configuration, final JsonObject executionContext,
        final SpaceVersion spaceVersion) {
        var bodyBuilder = JsonUtil.getProvider().createObjectBuilder().add("configuration", configuration);
        var client = createNewExecutionClient(path, getExecutionAddress() + "/v4/jobs/").query("asyncLoading", "true");
        if (spaceVersion != null) {
            client.query(SPACE_VERSION_QUERY_PARAM, spaceVersion.getVersion());
        }
        if (executionContext != null) {
            bodyBuilder.add("executionContext", executionContext.getString("id"));
            try {
                final Duration defaultLoadTimeout =
                    Duration.parse(executionContext.getString("defaultLoadTimeout", "PT10M"));
                if (defaultLoadTimeout.compareTo(MAX_SYNC_JOB_LOAD_TIMEOUT) < 0) {
                    client.replaceQueryParam("asyncLoading", "false");
                }
            } catch (final DateTimeParseException e) {
                // we ignore this presumably erroneous 'defaultLoadTimeout' of the execution context
                LOGGER.debug(String.format("Error while parsing default load timeout of execution context '%s': %s",
                    executionContext.getString("id"), e.getMessage()), e);
            }
        }
        // Job states other than LOADING and LOAD_ERROR are returned at once. Only those two are
        // polled, and a LOAD_ERROR job skips the loop and fails straight away.
        WorkflowJob job = createWorkflowJob(path, bodyBuilder.build(), client);
        if (job.getState() != WorkflowState.LOADING && job.getState() != WorkflowState.LOAD_ERROR) {
            return job;
        }
        // if the job still has to be loaded, we have to wait for it to be loaded
        try (var jobClient = createClient(getExecutionAddress() + "/v4/jobs/" + job.getId());
                var __ = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            return waitForJobToBeLoaded(jobClient, job);
        }
    }

    /**
     * Polls until the job leaves LOADING or an error appears. It sleeps per JOB_LOAD_WAIT_TIMES,
     * then authorizes the client again before each request. Any exception, including an
     * interrupted sleep, ends the loop with its message as the error.
     */
    @SneakyThrows
    private WorkflowJob waitForJobToBeLoaded(final WebClient client, final WorkflowJob j) {
        String error = null;
        // wait until the job is loaded
        WorkflowJob job = j;
        int counter = 0;
        while (job.getState() == WorkflowState.LOADING && error == null) {
            try {
                //noinspection BusyWait
                Thread.sleep(JOB_LOAD_WAIT_TIMES.get(counter));
                getAuthenticator().authorizeClient(client);
                try (var response = client.get()) {
                    if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                        error = response.readEntity(String.class);
                    } else {
                        job = response.readEntity(WorkflowJob.class);
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            counter++;
        }
        // A LOAD_ERROR state replaces any request error with the job's own error message. On
        // error, the originally created job is deleted by id before the RuntimeException is
        // thrown.
        error = job.getState() == WorkflowState.LOAD_ERROR ? job.getError().getMessage() : error;
        if (error != null) {
            deleteJobAfterLoadFail(j);
            throw new RuntimeException(
                String.format("Error while loading job for workflow '%s': %s", job.getWorkflow(), error));
        }
        return job;
    }

    /**
     * A failed delete is only logged, so the load error remains the exception the caller sees.
     */
    private void deleteJobAfterLoadFail(final WorkflowJob j) {
        try {
            deleteWorkflowJob(j.getId());
        } catch (Exception e) {
            LOGGER.warn(String.format("Error while discarding job '%s' of workflow '%s': %s", j.getId(), j.getWorkflow(),
                e.getMessage()), e);
        }
    }

    /**
     * An id-safe path carries the id in its last segment, so ".../flow(*abc)" yields "*abc" after
     * taking the text past the last "(" and dropping ")". Otherwise the responsible fetcher is
     * asked for the item's id. When no id is found, jobs are fetched by path; with an id, every
     * job fetcher is queried by it.
     */
    @Override
    public synchronized Collection<WorkflowJob> getJobsForWorkflow(final String path) {
        Optional<String> workflowId;
        if (StringUtils.substringAfterLast(path, "/").contains("(*")) {
            // id-safe workflow path, the workflow id is part of the last path segment
            workflowId = Optional.of(StringUtils.removeEnd(StringUtils.substringAfterLast(path, "("), ")"));
        } else {
            // otherwise look up the item id via the fetcher responsible for the path
            workflowId = getRepositoryFetchers().getForPath(path) //
                .map(f -> f.getRepositoryItem(path)) //
                .map(w -> w.flatMap(RepositoryItem::getItemId).orElse(null));
        }
        if (workflowId.isEmpty()) {
            // fall back to the lookup by path
            return super.getJobsForWorkflow(path);
        }
        return m_jobFetchers.getFetchers().stream() //
            .flatMap(f -> f.getJobsForWorkflowById(workflowId.get()).stream()) //
            .collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<ScheduledJobInfo> getScheduledJobs(final String path) {
        // Works like getJobsForWorkflow but without the id-safe shortcut: the id comes only from
        // the fetcher, and the path lookup is the fallback.
        Optional<String> workflowId = getRepositoryFetchers().getForPath(path) //
            .map(f -> f.getRepositoryItem(path)) //
            .map(w -> w.flatMap(RepositoryItem::getItemId).orElse(null));
        if (workflowId.isEmpty()) {
            // fall back to the lookup by path
            return super.getScheduledJobs(path);
        }
        return m_scheduleFetchers.getFetchers().stream() //
            .flatMap(f -> f.getScheduledJobsById(workflowId.get()).stream()) //
            .collect(Collectors.toList());
    }

    /**
     * For an id-safe path, this returns all jobs of that workflow. Otherwise it keeps the newest
     * orphaned job per workflow id, and jobs without an id share one group. A missing creation
     * time compares as the current time, and ties keep the job seen first. Result order is that of
     * a HashMap.
     */
    @Override
    public synchronized Collection<WorkflowJob> getOrphanedJobs(final String path) {
        if (StringUtils.substringAfterLast(path, "/").contains("(*")) {
            // id-safe workflow path: all jobs of that workflow
            return getJobsForWorkflow(path);
        }
        // keep only the most recent orphaned job per workflow id
        var dummyTimeStamp = ZonedDateTime.now();
        var latestOrphanedJobs = new HashMap<String, WorkflowJob>();
        for (var job : super.getOrphanedJobs(path)) {
            var workflowId = job.getWorkflowId().orElse("");
            var latestJob = latestOrphanedJobs.get(workflowId);
            if (latestJob == null || latestJob.getCreatedAt().orElse(dummyTimeStamp) //
                .isBefore(job.getCreatedAt().orElse(dummyTimeStamp))) {
                latestOrphanedJobs.put(workflowId, job);
            }
        }
        return latestOrphanedJobs.values();
    }

    /**
     * Drops the REST suffix from the rest address and requests the space's versions directly under
     * it. It returns the "versions" array, which is null when the response lacks that key.
     */
    @SneakyThrows
    public JsonArray getVersionsForSpace(final String spaceId) {
        try (var client = createClient(getRestAddress().replace("/knime/rest", "") + "/spaces/" + spaceId + "/versions");
                var authSuppress = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                var response = client.get()) {
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                var msg = String.format("An error occurred while fetching the versions of space '%s': %s", spaceId,
                    response.readEntity(String.class));
                throw mapToException(response.getStatus(), msg);
            }
            try (JsonReader jsonReader = JsonUtil.getProvider().createReader(response.readEntity(InputStream.class))) {
                return jsonReader.readObject().getJsonArray("versions");
            }
        }
    }

}

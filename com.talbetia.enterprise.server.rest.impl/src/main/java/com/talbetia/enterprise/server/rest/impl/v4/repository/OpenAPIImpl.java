/*
 * Serves an OpenAPI 3.0.0 JSON description of one repository workflow, built afresh on each
 * request from the workflow's metadata, the caller's permissions and an input-parameter artifact
 * stored with the workflow. getOpenAPIDescription opens one read view and resolves and checks the
 * item. It then either answers a conditional request, redirects to the documentation UI, or
 * assembles the root object from the info, servers, security, paths and components builders. The
 * path builders register operations under URIs taken from other resource classes, made relative to
 * the server base URI. Those operations refer by name to entries that createResponses,
 * createSchemas and createSecuritySchemes place under components, so the names on both sides must
 * stay in step. readInputParameters reads repository content through the same view, so the view
 * has to stay open while the document is built.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Execution;
import com.talbetia.enterprise.server.rest.api.v4.repository.Jobs;
import com.talbetia.enterprise.server.rest.api.v4.repository.OpenAPI;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.knime.core.util.report.ReportingConstants;

/**
 * Uses the inherited m_repositoryManager, m_uriInfo and m_userRightsManager, so the URIs,
 * usernames and permission-dependent operations in the output all depend on the current request
 * and caller.
 */
public class OpenAPIImpl extends AbstractRESTService implements OpenAPI {

    /**
     * RFC 1123 form for the info version, so the version string is the workflow's edit or upload
     * time rendered as an HTTP-style date rather than a semantic version number.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME;

    /**
     * Returns one of three responses: the precondition response when the client's copy is current,
     * a 303 redirect to the documentation page when showInUI is set, or 200 with the generated
     * document. A path that resolves to a non-workflow item fails with IllegalArgumentException,
     * after checkRepositoryItem has run.
     */
    @Override
    public Response getOpenAPIDescription(final String path, final boolean showInUI)
            throws NoSuchElementException, PermissionException, IOException {

        // All building happens inside this try block because paths and components read the
        // input-parameter artifact through this same view, and closing it earlier would leave
        // readInputParameters without an open view.
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            RepositoryCacheItem item = view.find(path);
            checkRepositoryItem(item, path);

            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException(path + " is not a workflow");
            }

            // Checked before the showInUI branch, so a matching conditional request gets the
            // precondition response even when the UI was requested.
            Response.ResponseBuilder responseBuilder = checkPrecondition(item);
            if (responseBuilder != null) {
                // client has up-to-date copy, no need to send content
                return responseBuilder.build();
            }

            if (showInUI) {
                // Points to doc/index.html under the base URI and passes this resource's absolute
                // path as the url query value; getAbsolutePath leaves out the request's query
                // parameters, so showInUI is not carried along.
                return Response.seeOther(m_uriInfo.getBaseUriBuilder().path("doc/index.html")
                    .queryParam("url", m_uriInfo.getAbsolutePath()).build()).build();
            }

            // Conditional headers are added to the 200 builder before the body exists, so they are
            // derived from the item and not from the generated JSON.
            responseBuilder = addConditionalHeaders(item, Response.ok());

            JsonNodeFactory f = JsonNodeFactory.instance;
            ObjectNode root = f.objectNode();
            // The version is fixed at 3.0.0, and the structures below (requirement arrays,
            // components references, readOnly flags) are written for that spec version.
            root.put("openapi", "3.0.0");
            root.set("info", createInfo((RepositoryCacheWorkflowItem)item));
            root.set("servers", createServers());
            root.set("security", createSecurity());
            // readInputParameters runs here only when the caller has EXECUTE, and it always runs
            // again in createComponents. A missing artifact therefore fails the request in one of
            // the two places whatever the caller's rights.
            root.set("paths", createPaths((RepositoryCacheWorkflowItem)item, view));
            root.set("components", createComponents((RepositoryCacheWorkflowItem)item, view));

            // The entity is the ObjectNode itself, so turning it into bytes is left to the JAX-RS
            // message writers. The explicit Content-Type labels the body as an OpenAPI document
            // instead of plain JSON.
            return responseBuilder.entity(root).header("Content-Type", "application/openapi+json").build();
        }
    }

    /**
     * The title is the item name, the description is the metadata comment, and contact carries
     * only the author name. The version uses the last-edited time when present and otherwise the
     * last-uploaded time; orElse evaluates getLastUploaded even when an edit time exists.
     */
    private JsonNode createInfo(final RepositoryCacheWorkflowItem item) {
        ObjectNode info = JsonNodeFactory.instance.objectNode();
        info.put("title", item.getName()) //
                .put("description", item.getMetaInfo().getComment()) //
                .put("version",
                    FORMATTER.format(item.getMetaInfo().getLastEdited().orElse(item.getMetaInfo().getLastUploaded()))) //
                .set("contact", JsonNodeFactory.instance.objectNode().put("name", item.getMetaInfo().getAuthor()));
        return info;
    }

    /**
     * One requirement object per scheme, so either scheme alone is enough. The names must match the keys in
     * createSecuritySchemes, and the arrays are empty because HTTP schemes take no scopes.
     */
    private JsonNode createSecurity() {
        // Holds the Basic requirement; with the JWT object the result is [{"HTTP Basic": []},
        // {"JWT": []}].
        ObjectNode security = JsonNodeFactory.instance.objectNode();
        security.set("HTTP Basic", JsonNodeFactory.instance.arrayNode());
        ObjectNode jwt = JsonNodeFactory.instance.objectNode();
        jwt.set("JWT", JsonNodeFactory.instance.arrayNode());
        // OpenAPI expects "security" to be a list of requirement objects, and separate entries
        // in that list are alternatives.
        return JsonNodeFactory.instance.arrayNode().add(security).add(jwt);
    }

    /**
     * A single server entry carrying the full base URI. Clients resolve every key that relativize
     * puts into paths against this URL, so both must use the same base.
     */
    private JsonNode createServers() {
        final String baseUri = m_uriInfo.getBaseUri().toString();
        final ArrayNode servers = JsonNodeFactory.instance.arrayNode();
        servers.add(JsonNodeFactory.instance.objectNode().put("url", baseUri));
        return servers;
    }

    /**
     * Adds the metadata resource, then the jobs resource, then the execution resource. Operations
     * that need EXECUTE are added only for callers who hold it, so the listed paths and methods
     * differ from user to user.
     */
    private JsonNode createPaths(final RepositoryCacheWorkflowItem item,
        final ReadOnlyRepositoryView view) throws IOException {

        final ObjectNode paths = JsonNodeFactory.instance.objectNode();

        addMetadataOperations(item, paths);
        addJobsOperations(item, paths);
        addExecutionOperations(item, view, paths);

        return paths;
    }

    /**
     * The whole execution path is left out for callers without EXECUTE on the item, instead of
     * being listed with a 403. POST takes input parameters as a JSON body described by the
     * InputParameters schema; GET takes them as query parameters generated from that schema's
     * properties.
     */
    private void addExecutionOperations(final RepositoryCacheWorkflowItem item, final ReadOnlyRepositoryView view,
        final ObjectNode paths) throws IOException {
        // EXECUTE
        if (m_userRightsManager.getUserPermission(item, false).can(Permission.Right.EXECUTE)) {
            ObjectNode p = JsonNodeFactory.instance.objectNode();
            // path(Class) uses the resource class's @Path template. The item path without its
            // leading slash fills that template, and false keeps its slashes as path separators;
            // for an item /Team/Flow the value is Team/Flow.
            paths.set(relativize(m_uriInfo.getBaseUriBuilder().path(Execution.class)
                .build(new Object[]{item.getFullPath().substring(1)}, false)), p);

            ObjectNode post = JsonNodeFactory.instance.objectNode();
            p.set("post", post);
            post.put("summary", "Executes a job from this workflow");
            post.put("description", "This call combines loading, executing, and deleting a job in one call. " +
                    "You can pass input parameter for quickform nodes defined in the workflow." +
                    "<p>All input parameters are suffixed with their unique node ID in order to make the parameters " +
                    "unique themselves. If a parameter name is unique without the node ID suffix you can also omit " +
                    "the suffix when sending it to the server. " +
                    "For example, if the fully qualified parameter name is `int-input-1` and there is no other " +
                    "input parameter that begins with `int-input` you can use `int-input` as the name in your " +
                    "request.</p>");
            post.set("tags", JsonNodeFactory.instance.arrayNode().add("execution"));
            // These three fixed query parameters are repeated word for word for GET below, so a
            // change to one list needs the same change in the other.
            post.set("parameters", JsonNodeFactory.instance.arrayNode() //
                    .add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "timeout") //
                            .put("in", "query") //
                            .put("description",
                                "Sets a timeout in milliseconds that the call should wait for the job being loaded. " +
                                    "If the workflow doesn't load within the time a 504 error will be returned.") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "integer"))) //
                    .add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "format") //
                            .put("in", "query") //
                            .put("description",
                                "If the workflow creates a report you can specify the desired report format. " +
                                        "If no report format is provided no report will be generated.") //
                            .put("example", "PDF") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string"))) //
                    .add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "reset") //
                            .put("in", "query") //
                            .put("description",
                                "True if the job should be reset before execution. " +
                                "If false (the default) job execution continues from its saved state.") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "boolean"))));


            // The body refers to the InputParameters schema, which createSchemas fills with the
            // artifact content, so POST documents exactly the inputs the artifact declares.
            post.set("requestBody", JsonNodeFactory.instance.objectNode() //
                    .put("description", "Inline input parameters for the job") //
                    .set("content", JsonNodeFactory.instance.objectNode().set("application/json",
                        JsonNodeFactory.instance.objectNode().set("schema",
                            JsonNodeFactory.instance.objectNode().put("$ref",
                                "#/components/schemas/InputParameters")))));

            ObjectNode responses = JsonNodeFactory.instance.objectNode();
            post.set("responses", responses);
            // Each response is a $ref into components/responses, and its key must match one that
            // createResponses sets; 400 covers a bad value in the format parameter.
            responses.set("200", JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/JobStatus"));
            responses.set("400",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/UnsupportedReportFormat"));
            responses.set("403",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/NoExecutePermission"));
            responses.set("504",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/LoadTimeout"));

            ObjectNode get = JsonNodeFactory.instance.objectNode();
            p.set("get", get);
            get.put("summary", "Executes a job from this workflow");
            get.put("description", "This call combines loading, executing, and deleting a job in one call. " +
                    "This call behaves very similarly to the POST method above but allows you to provide input " +
                    "parameters as query parameters. This makes it somewhat easier to issue calls but is limited to " +
                    "small parameters. " + 
                    "You can pass input parameters for quickform nodes defined in the workflow." +
                    "<p>All input parameters are suffixed with their unique node ID in order to make the parameters " +
                    "unique themselves. If a parameter name is unique without the node ID suffix you can also omit " +
                    "the suffix when sending it to the server. " +
                    "For example, if the fully qualified parameter name is `int-input-1` and there is no other " +
                    "input parameter that begins with `int-input` you can use `int-input` as the name in your " +
                    "request.</p>");
            get.set("tags", JsonNodeFactory.instance.arrayNode().add("execution"));
            // Kept in a variable, unlike for POST, because the loop below appends one parameter
            // per input property after the three fixed ones.
            ArrayNode parameters = JsonNodeFactory.instance.arrayNode();
            get.set("parameters", parameters);
            parameters.add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "timeout") //
                            .put("in", "query") //
                            .put("description",
                                "Sets a timeout in milliseconds that the call should wait for the job being loaded. " +
                                    "If the workflow doesn't load within the time a 504 error will be returned.") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "integer"))) //
                    .add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "format") //
                            .put("in", "query") //
                            .put("description",
                                "If the workflow creates a report you can specify the desired report format. " +
                                        "If no report format is provided no report will be generated.") //
                            .put("example", "PDF") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string"))) //
                    .add(JsonNodeFactory.instance.objectNode() //
                            .put("name", "reset") //
                            .put("in", "query") //
                            .put("description",
                                "True if the job should be reset before execution. " +
                                "If false (the default) job execution continues from its saved state.") //
                            .set("schema", JsonNodeFactory.instance.objectNode().put("type", "boolean")));

            
            // Parsed again rather than shared with createSchemas, so a caller with EXECUTE causes
            // the file to be read twice per request.
            ObjectNode inputParameters = readInputParameters(item, view);
            ObjectNode properties = (ObjectNode)inputParameters.get("properties");
            // A parameter file without "properties" leaves GET with just its three fixed parameters.
            if (properties != null) {
                // Properties are visited in the order the artifact lists them, and each becomes a
                // query parameter named exactly as its property key.
                Iterator<Map.Entry<String,JsonNode>> it = properties.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    ObjectNode param = JsonNodeFactory.instance.objectNode();
                    JsonNode desc = ((ObjectNode)e.getValue()).get("description");
                    param.put("name", e.getKey()) //
                            .put("in", "query") //
                            .put("example", ((ObjectNode)e.getValue()).get("example").toString());
                    // The description is copied only when the property has one; otherwise the
                    // parameter has no description field.
                    if (desc != null) {
                        param.put("description", desc.asText());
                    }
                    String type = ((ObjectNode)e.getValue()).get("type").asText();
                    ObjectNode schema = JsonNodeFactory.instance.objectNode().objectNode();
                    // Object-typed properties are declared as string, matching the JSON text
                    // placed in example; any other type, such as integer or boolean, passes
                    // through unchanged.
                    schema.put("type", "object".equals(type) ? "string" : type);
                    param.set("schema", schema);
                    parameters.add(param);                
                }
            }
            
            // A new node rather than the POST one, because reusing it would make both operations
            // share one mutable responses object.
            responses = JsonNodeFactory.instance.objectNode();
            get.set("responses", responses);
            responses.set("200", JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/JobStatus"));
            responses.set("400",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/UnsupportedReportFormat"));
            responses.set("403",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/NoExecutePermission"));
            responses.set("504",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/LoadTimeout"));
        }
    }

    /**
     * Adds the jobs resource under the Jobs class template. GET is listed for every caller and
     * returns a Mason JSON object with a jobs array of Job. POST creates a job, is listed only for
     * callers with EXECUTE, and takes only a timeout, so it has no 400 report-format response.
     */
    private void addJobsOperations(final RepositoryCacheWorkflowItem item, final ObjectNode paths) {
        ObjectNode path = JsonNodeFactory.instance.objectNode();
        paths.set(relativize(m_uriInfo.getBaseUriBuilder().path(Jobs.class)
            .build(new Object[]{item.getFullPath().substring(1)}, false)), path);
        ObjectNode get = JsonNodeFactory.instance.objectNode();
        path.set("get", get);
        get.put("summary", "Shows jobs of this workflow");
        get.put("description", "This resource shows all jobs associated with the current workflow. "
            + "Non-admin users will only see their own jobs whereas administrators see all jobs.");
        get.set("tags", JsonNodeFactory.instance.arrayNode().add("job-control"));
        ObjectNode responses = JsonNodeFactory.instance.objectNode();
        get.set("responses", responses);
        responses.set("200",
            JsonNodeFactory.instance.objectNode().put("description", "successful operation").set("content",
                JsonNodeFactory.instance.objectNode()
                    .set("application/vnd.mason+json", JsonNodeFactory.instance.objectNode().set("schema",
                        JsonNodeFactory.instance.objectNode().put("type", "object") //
                            .set("properties", JsonNodeFactory.instance.objectNode()
                                .set("jobs", JsonNodeFactory.instance.objectNode()
                                    .put("type", "array")
                                    .set("items", JsonNodeFactory.instance.objectNode()
                                        .put("$ref", "#/components/schemas/Job")))))))); //

        // EXECUTE
        if (m_userRightsManager.getUserPermission(item, false).can(Permission.Right.EXECUTE)) {
            ObjectNode post = JsonNodeFactory.instance.objectNode();
            path.set("post", post);
            post.put("summary", "Creates a new job from this workflow");
            post.set("tags", JsonNodeFactory.instance.arrayNode().add("job-control"));

            // PARAMETERS
            post.set("parameters", JsonNodeFactory.instance.arrayNode() //
                .add(JsonNodeFactory.instance.objectNode() //
                    .put("name", "timeout") //
                    .put("in", "query") //
                    .put("description",
                        "Sets a timeout in milliseconds that the call should wait for the job being loaded. "
                            + "If the workflow doesn't load within the time a 504 error will be returned. "
                            + "Note that the job may still get loaded later. The default timeout is 60 seconds.") //
                    .set("schema", JsonNodeFactory.instance.objectNode().put("type", "integer")))); //

            // The variable is reused but gets a new node, so GET's responses stay untouched.
            responses = JsonNodeFactory.instance.objectNode();
            post.set("responses", responses);
            responses.set("200", JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/JobStatus"));
            responses.set("403",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/NoExecutePermission"));
            responses.set("504",
                JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/LoadTimeout"));
        }
    }

    /**
     * Adds the repository resource for the item, whose GET returns the Workflow schema as Mason
     * JSON or a 403 through NoReadPermission. Unlike the execution operations, it is listed
     * whatever the caller's permissions.
     */
    private void addMetadataOperations(final RepositoryCacheWorkflowItem item, final ObjectNode paths) {

        // METADATA + OPERATIONS
        ObjectNode p = JsonNodeFactory.instance.objectNode();
        paths.set(relativize(m_uriInfo.getBaseUriBuilder().path(Repository.class)
            .build(new Object[]{item.getFullPath().substring(1)}, false)), p);
        ObjectNode get = JsonNodeFactory.instance.objectNode();
        p.set("get", get);
        get.put("summary", "Show this workflow's metadata");
        get.put("description", "This resource shows the workflow's metadata.");
        get.set("tags", JsonNodeFactory.instance.arrayNode().add("metadata"));
        ObjectNode responses = JsonNodeFactory.instance.objectNode();
        get.set("responses", responses);
        responses.set("200",
            JsonNodeFactory.instance.objectNode().put("description", "successful operation").set("content",
                JsonNodeFactory.instance.objectNode().set("application/vnd.mason+json",
                    JsonNodeFactory.instance.objectNode().set("schema",
                        JsonNodeFactory.instance.objectNode().put("$ref", "#/components/schemas/Workflow")))));
        responses.set("403",
            JsonNodeFactory.instance.objectNode().put("$ref", "#/components/responses/NoReadPermission"));
    }

    /**
     * Groups the three component maps that the rest of the document refers to by $ref: schemas for
     * bodies, securitySchemes for the security requirements, and responses for the shared status
     * replies.
     */
    private JsonNode createComponents(final RepositoryCacheWorkflowItem item,
        final ReadOnlyRepositoryView view) throws IOException {

        ObjectNode components = JsonNodeFactory.instance.objectNode();

        // SCHEMAS
        components.set("schemas", createSchemas(item, view));
        components.set("securitySchemes", createSecuritySchemes());
        components.set("responses", createResponses(item));

        return components;
    }

    /**
     * Defines the shared responses that operations reference by key. The two permission examples
     * embed the caller's username and the item's full path, so their text differs per user and
     * item; the report-format and timeout examples are fixed strings.
     */
    private JsonNode createResponses(final RepositoryCacheWorkflowItem item) {
        final ObjectNode responses = JsonNodeFactory.instance.objectNode();

        responses.set("JobStatus",
            JsonNodeFactory.instance.objectNode().put("description", "Status and result of the job")
                .set("content",
                    JsonNodeFactory.instance.objectNode()
                        .set("application/vnd.mason+json",
                            JsonNodeFactory.instance.objectNode().set("schema", JsonNodeFactory.instance.objectNode()
                                .put("$ref", "#/components/schemas/Job")))));
        responses.set("UnsupportedReportFormat",
            JsonNodeFactory.instance.objectNode().put("description", "Unsupported report format").set("content",
                JsonNodeFactory.instance.objectNode()
                    .set("text/plain", JsonNodeFactory.instance.objectNode().put("example", "Unsupported report format: \"XYZ\"") //
                        .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string")))));
        responses.set("NoExecutePermission",
            JsonNodeFactory.instance.objectNode().put("description", "No execution permissions").set("content",
                JsonNodeFactory.instance.objectNode().set("text/plain",
                    JsonNodeFactory.instance.objectNode()
                        .put("example", "No execute permission for user '" + m_userRightsManager.getUsername()
                            + "' on item '" + item.getFullPath() + "'") //
                        .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string")))));
        responses.set("NoReadPermission",
            JsonNodeFactory.instance.objectNode().put("description", "No read permissions").set("content",
                JsonNodeFactory.instance.objectNode().set("text/plain",
                    JsonNodeFactory.instance.objectNode()
                        .put("example", "No read permission for user '" + m_userRightsManager.getUsername()
                            + "' on item '" + item.getFullPath() + "'") //
                        .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string")))));
        responses.set("LoadTimeout",
            JsonNodeFactory.instance.objectNode().put("description", "Timeout while loading the workflow").set("content",
                JsonNodeFactory.instance.objectNode()
                    .set("text/plain", JsonNodeFactory.instance.objectNode().put("example", "Workflow wasn't loaded within 60s.") //
                        .set("schema", JsonNodeFactory.instance.objectNode().put("type", "string")))));

        return responses;
    }

    /**
     * Declares both schemes as HTTP authentication, one basic and one bearer with a JWT format
     * hint. The keys HTTP Basic and JWT are the names that createSecurity refers to.
     */
    private JsonNode createSecuritySchemes() {
        final ObjectNode schemes = JsonNodeFactory.instance.objectNode();
        schemes.set("HTTP Basic", JsonNodeFactory.instance.objectNode().put("type", "http").put("scheme", "basic"));
        schemes.set("JWT", JsonNodeFactory.instance.objectNode() //
                .put("type", "http") //
                .put("scheme", "bearer") //
                .put("bearerFormat", "JWT"));
        return schemes;
    }

    /**
     * InputParameters is the artifact tree inserted as is, while Workflow, Job, NodeMsg and
     * Notifications have fixed shapes whose examples come from the item, the caller and two enums.
     * Job refers to NodeMsg, Notifications and InputParameters by $ref, so all of them must exist
     * under exactly these names.
     */
    private JsonNode createSchemas(final RepositoryCacheWorkflowItem item,
        final ReadOnlyRepositoryView view) throws IOException {
        ObjectNode schemas = JsonNodeFactory.instance.objectNode();

        final ObjectNode inputParameters = readInputParameters(item, view);
        // The parsed node goes in as the same object with no validation, so whatever the artifact
        // contains appears word for word in the output.
        schemas.set("InputParameters", inputParameters);

        ObjectNode workflow = JsonNodeFactory.instance.objectNode();
        schemas.set("Workflow", workflow);
        workflow.put("type", "object");
        ObjectNode properties = JsonNodeFactory.instance.objectNode();
        workflow.set("properties", properties);

        // These examples are the item's real values, so the Workflow schema shows its actual path,
        // owner name and item type.
        properties.set("path", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", item.getFullPath()));
        properties.set("owner", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", item.getPermissions().getOwnerName()));
        properties.set("type", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", item.getType().toString()));
        workflow.set("required", JsonNodeFactory.instance.arrayNode().add("path").add("owner").add("type"));

        ObjectNode job = JsonNodeFactory.instance.objectNode();
        schemas.set("Job", job);
        properties = JsonNodeFactory.instance.objectNode();
        job.set("properties", properties);

        // A new random UUID on each call, so this example, and with it the document text, differs
        // between two otherwise identical requests.
        properties.set("id", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", UUID.randomUUID().toString()));
        properties.set("hasReport", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "boolean") //
                .put("readOnly", true) //
                .put("example", false));
        properties.set("nodeMessages", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "array") //
                .put("readOnly", true) //
                .set("items", JsonNodeFactory.instance.objectNode().put("$ref", "#/components/schemas/NodeMsg")));
        properties.set("notifications", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "array") //
                .set("items",
                    JsonNodeFactory.instance.objectNode().put("$ref", "#/components/schemas/Notifications")));
        // Values come from WorkflowState in declaration order through toString, so a state added
        // to that enum appears in this list with no edit here.
        ArrayNode states = JsonNodeFactory.instance.arrayNode();
        Stream.of(WorkflowState.values()).forEach(s -> states.add(s.toString()));
        properties.set("state", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .set("enum", states));

        properties.set("name", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("example", "My own job"));
        properties.set("isOutdated", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "boolean") //
                .put("readOnly", true) //
                .put("example", false));
        properties.set("isSwapped", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "boolean") //
                .put("readOnly", true) //
                .put("example", false));
        properties.set("owner",
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", m_userRightsManager.getUsername()));
        properties.set("workflow",
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", item.getFullPath()));
        properties.set("inputParameters",
            JsonNodeFactory.instance.objectNode().put("$ref", "#/components/schemas/InputParameters"));
        // hasReport, nodeMessages, notifications and inputParameters are left out of this list, so
        // a Job may omit them.
        job.set("required", //
            JsonNodeFactory.instance.arrayNode() //
                .add("id") //
                .add("state") //
                .add("name") //
                .add("isOutdated") //
                .add("isSwapped") //
                .add("owner") //
                .add("workflow"));

        ObjectNode nodeMsg = JsonNodeFactory.instance.objectNode();
        schemas.set("NodeMsg", nodeMsg);
        properties = JsonNodeFactory.instance.objectNode();
        nodeMsg.set("properties", properties);
        properties.set("node", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", "File Reader (#1)"));
        properties.set("message", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", "Could not read file"));

        // messageType allows only ERROR, WARNING and RESET, with ERROR as the example.
        properties.set("messageType",
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .put("readOnly", true) //
                .put("example", "ERROR") //
                .set("enum", JsonNodeFactory.instance.arrayNode().add("ERROR").add("WARNING").add("RESET")));
        nodeMsg.set("required", JsonNodeFactory.instance.arrayNode().add("node").add("message").add("messageType"));

        ObjectNode notifications = JsonNodeFactory.instance.objectNode();
        schemas.set("Notifications", notifications);
        properties = JsonNodeFactory.instance.objectNode();
        notifications.set("properties", properties);
        properties.set("recipients", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "array") //
                .set("items",
                    JsonNodeFactory.instance.objectNode() //
                        .put("type", "string").put("example", "user@domain.de")));
        // Built from RptOutputFormat values through toString, so the allowed report formats follow
        // that enum.
        ArrayNode reportFormats = JsonNodeFactory.instance.arrayNode();
        Stream.of(ReportingConstants.RptOutputFormat.values()).forEach(f -> reportFormats.add(f.toString()));
        properties.set("reportFormats", //
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string") //
                .set("enum", reportFormats));
        properties.set("localReportLocation",
            JsonNodeFactory.instance.objectNode() //
                .put("type", "string").put("example", "/home/user/report.pdf"));
        return schemas;
    }

    /**
     * Makes an absolute URI relative to the server entry by cutting off the base path while
     * keeping its final slash. With base path /rest/v4/ (length 9) and URI path
     * /rest/v4/repository/Team/Flow, substring(8) gives /repository/Team/Flow. This relies on the
     * base path ending in a slash and being a prefix of the URI path, and getPath returns the
     * decoded form.
     */
    private String relativize(final URI uri) {
        String basePath = m_uriInfo.getBaseUri().getPath();
        return uri.getPath().substring(basePath.length() - 1);
    }

    /**
     * Parses the workflow's .artifacts/openapi-input-parameters.json into a tree, with a new
     * ObjectMapper on each call. The root must be a JSON object, because the result is cast to
     * ObjectNode and later read for a properties field. Try-with-resources closes the stream
     * whether parsing succeeds or fails.
     */
    static ObjectNode readInputParameters(final RepositoryCacheWorkflowItem item,
            final ReadOnlyRepositoryView view) throws IOException {
        // A missing artifact surfaces from the view as NoSuchElementException: the workflow provides no
        // open api definition (404, as the interface says). Other read failures propagate as IOException.
        try (InputStream is =
            view.getContainedFile(item, ".artifacts/openapi-input-parameters.json")) {
            return (ObjectNode)new ObjectMapper().reader().readTree(is);
        }
    }

}

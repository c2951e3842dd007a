package com.talbetia.enterprise.server.rest.api.v4.repository.data;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource for uploading items to the repository. Items are uploaded either as workflows, workflow groups, templates
 * or any other resource as is.
 */
@Path("/v4/repository/{path:[^:]*}:data")
@Tag(name = "Repository")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Upload {

    /**
     * Helper method for building the URI for a {@link Upload} instance for creating / updating a workflow, or a
     * resource in the given path within the given base URI.
     *
     * @param baseUri the base URI of the repository on the server
     * @param encodedPath the (encoded) path of the item
     * @return the URI for uploading to the given path
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":data");
    }

    /**
     * Uploads a new repository item or updates an existing one if it is of the correct type.
     * <p>
     * If an item of the correct type already exists at the given path it will be overriden. If the existing item has
     * a different type than the uploaded item an error is raised.
     * </p>
     * <p>
     * The parameters 'from-job', 'from-trash', 'from-snapshot', and 'from-repository' allow for restoring (or copying)
     * workflows (or other resources) in several ways.
     * </p>
     *
     * @param path The path where the uploaded resource should be placed.
     * @param contentType The content type of the uploaded item
     * @param fromJob If present, the UUID of a job which will be saved as a workflow into the repository.
     * @param fromTrash If present, the UUID of an item in the recycle bin which will be restored.
     * @param fromSnapshot If present, the path of a snapshot which will be restored.
     * @param fromRepository If present, the path of a repository item which will be moved or copied.
     * @param move Optional. If true, the item will be moved, not copied
     * @param keepHistory Optional. If true, the history of the overwritten workflow or data file will be kept.
     * @param timeout How long this call waits at most before timing out (in milliseconds).
     * @return A {@link Response} in case of success. Status 200, if the item represented by <code>path</code> already
     *         existed. Status 201 if a new item was created.
     * @throws IOException If an (internal) I/O exception occurs
     * @throws PermissionException If the user does not have the required permissions
     * @throws IllegalRequestException If the request is invalid
     * @throws ExecutorException If a job exception occurs when using the 'fromJob' parameter to save a job into the
     *             repository.
     * @throws WrongTypeException If a conflicting type occurs.
     * @throws TimeoutException If the operation did not finish within the specified timeout.
     */
    @PUT
    @Operation(summary = "Uploads a new item or updates an existing item in the server repository.",
               responses = {
                   @ApiResponse(responseCode = "200", description = "If repository item already exists.",
                                content = @Content(schema = @Schema(implementation = RepositoryItem.class))),
                   @ApiResponse(responseCode = "201", description = "If repository item was created.",
                                content = @Content(schema = @Schema(implementation = RepositoryItem.class)))},
               description = "If an item of the correct type already exists, it will be overriden. If the existing "
                       + "item has a different type than requested, an error is raised. "
                       + "Workflows, workflow groups, and templates must be sent as zip archives. Data file must be "
                       + "sent as they are. The content types must be set accordingly, especially for workflows and "
                       + "groups, because otherwise the server will treat them as data files. The expected content "
                       + "types are <ul>  <li><tt>application/vnd.knime.workflow+zip</tt> for a single workflow or "
                       + "template</li>  <li><tt>application/vnd.knime.workflow-group+zip</tt> for workflow "
                       + "groups</li> </ul> This endpoint can also be used to add internal resources to the "
                       + "repository.")
    @Consumes(MediaType.WILDCARD)
    Response upload(@Parameter(description = "The path of the (new) item", required = true)
                    @PathParam("path")
                    final String path,
                    @HeaderParam(HttpHeaders.CONTENT_TYPE)
                    final String contentType,
                    @Parameter(description = "Optional parameter. If provided then a job is saved as a workflow into "
                            + "the repository. Format is the UUID of the job and the body is empty (and will be ignored"
                            + " even if data is sent). Therefore also no content type needs to be set. \nThe "
                            + "permissions of the new workflow will be inherited from the workflow group into which "
                            + "the job is saved. The owner will be the current user.")
                    @QueryParam("from-job")
                    final UUID fromJob,
                    @Parameter(description = "Optional parameter. If provided then an item from the recycle bin is "
                            + "restored into the specified location. Format is the UUID of the trash item. The body "
                            + "of the request will be ignored and can be empty. \nThe permissions will also be "
                            + "restored.")
                    @QueryParam("from-trash")
                    final UUID fromTrash,
                    @Parameter(description = "Optional parameter. If provided then a snapshot version of a repository "
                            + "item is restored. Format is the path of the snapshot item and the body is empty (and "
                            + "will be ignored even if data is sent). Therefore also no content type needs to be set. "
                            + "\nThe permissions will also be restored.")
                    @QueryParam("from-snapshot")
                    final String fromSnapshot,
                    @Parameter(description = "Optional parameter. If provided then a repository item is moved or "
                            + "copied from another location in the repository. Format is the path of the repository "
                            + "item and the body is empty (and will be ignored even if data is sent). Therefore also "
                            + "no content type needs to be set. \nThe permissions will also be inherited from the "
                            + "original item.")
                    @QueryParam("from-repository")
                    final String fromRepository,
                    @Parameter(description = "True if the item should be moved rather than copied. Only valid when "
                            + "used with the 'from-repository' parameter. It will be ignored in all other cases.")
                    @QueryParam("move")
                    @DefaultValue("false")
                    final boolean move,
                    @Parameter(description = "True if the history of the overwritten workflow or data file should be "
                            + "kept. Only valid when used with the 'from-repository' parameter. It will be ignored in "
                            + "all other cases.")
                    @QueryParam("keep-history")
                    @DefaultValue("false")
                    final boolean keepHistory,
                    @Parameter(description = "An optional timeout (in milliseconds).")
                    @QueryParam("timeout")
                    @DefaultValue("60000")
                    final long timeout
                    )//
        throws PermissionException, IOException, IllegalRequestException, ExecutorException, WrongTypeException,
            TimeoutException;
}

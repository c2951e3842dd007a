package com.talbetia.enterprise.server.rest.api.v4.auth;

import com.talbetia.enterprise.server.rest.api.v4.auth.ent.WorkflowToken;
import com.talbetia.enterprise.server.rest.api.v4.auth.ent.WorkflowTokenList;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowAutenticationTokenException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.SQLException;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Resource for acquiring JWTs (JSON Web Tokens) that allow users to authenticate a certain workflow.
 *
 */
@Tag(name = "WorkflowAuthentication")
@Path("/v4/auth/workflow")
public interface WorkflowAuthenticationToken {

    /**
     * Creates a new workflow authentication JWT (JSON Web Token) for the current user that can be used for
     * authentication for the given workflow.
     *
     * @param workflowPath the path to the workflow, for which to create an authentication token
     * @param tokenName the name to identify the token
     * @param usageType the intended usage of the workflow token
     * @return the token as JSON object
     * @throws PermissionException
     * @throws WorkflowAutenticationTokenException
     *
     */
    @Operation(summary = "Acquires a workflow authentication JWT (JSON Web Token) that can subsequently be used for "
        + "authenication for the specified worfklow.",
        description = "The token will be issued for the current user, but will only have execution rights on the "
            + "specified workflow. The token will be valid until it is revoked by either the user that issued "
            + "the token or the admin user.",
        responses = { @ApiResponse(responseCode = "200", description = "A response with the workfow authentication "
            + "token.", content = @Content(schema = @Schema(implementation = WorkflowToken.class))),
            @ApiResponse(responseCode = "403", description = "The calling user does not have appropriate permissions "
                + "to create workflow authentication tokens."),
            @ApiResponse(responseCode = "404", description = "If the workflow for the given workflow path does not "
                + "exist."),
            @ApiResponse(responseCode = "409", description = "If the workflow authentication token could not be "
                + "created, for example if a token with the given name already exists for the calling user.") })
    @POST
    @Produces({ "application/vnd.mason+json", "application/json" })
    Response createWorkflowAuthenticationToken(
        @Parameter(description = "The path to the workflow for which an authentication token should be created")
        @QueryParam("workflowPath") @DefaultValue("") final String workflowPath,
        @Parameter(description = "Name to identify the workflow authentication token")
        @QueryParam("tokenName") @DefaultValue("") final String tokenName,
        @Parameter(description = "The token type that describes how the token is used.")
        @QueryParam("usageType") @DefaultValue("") final String usageType)
        throws PermissionException, WorkflowAutenticationTokenException;

    /**
     * Renames the token identified by its tokenId, to conform to the new token name.
     *
     * @param tokenId the id of the token that should be renamed
     * @param newTokenName the new token name that should be set for the token identified by the tokenId
     * @return success response if everything successfully renamed
     * @throws PermissionException
     * @throws WorkflowAutenticationTokenException
     */
    @Operation(summary = "Renames the specified workflow authentication token. The token is identified by its ID.",
        description = "The tokens that is identified by its ID will be renamed according to the provided new "
            + "token name."
            + "Users are only allowed to rename their own tokens, while admins are allowed to rename all tokens "
            + "for all users.",
        responses = { @ApiResponse(responseCode = "204", description = "Workflow Authentication Token successfuly "
            + "renamed."),
            @ApiResponse(responseCode = "403", description = "The calling user does not have appropriate permissions "
                + "to rename the specified token."),
            @ApiResponse(responseCode = "404", description = "If the workflow for the given workflow path does not "
                + "exist.") })
    @PUT
    Response renameWorkflowAuthenticationToken(
        @Parameter(description = "The ID of the token that should be renamed")
        @QueryParam("tokenId") @DefaultValue("") final String tokenId,
        @Parameter(description = "Name to identify the workflow authentication token")
        @QueryParam("newTokenName") @DefaultValue("") final String newTokenName)
        throws PermissionException, WorkflowAutenticationTokenException;

    /**
     * Returns a list of the workflow authentication JWTs (JSON Web Tokens). Depending on the parameters these are
     * <ol>
     * <li>the tokens for the currently logged in user, if no workflowPath is specified and listAll is not set.
     * <li>the tokens for all users and for all workflows, if no workflowPath is specified and an admin sets listAll.
     * <li>the tokens for all users, for the provided workflowPath, if workflowPath is specified and an admin sets
     * listAll.
     * <li>the tokens for the currently logged in user for the provided workflowPath, if a workflowPath is specified and
     * listAll is not set.
     * </ol>
     *
     * @param workflowPath the optional path of the workflow for which the tokens should be queried
     * @param listAll only accessible for admins, if listAll is set to true the tokens of all users will be returned,
     *            for the provided workflowPath if one is given, otherwise for all workflows
     * @return a list of the matching tokens
     * @throws PermissionException
     * @throws SQLException
     */
    @Operation(summary = "Returns the workflow authentication JWTs for the given workflow path, if it is specified. "
        + "Otherwise it will return all tokens for the current user. For admins it will return the tokens for all "
        + "users, or the tokens for all users for the specified workflow",
        description = "Returns the workflow authentication JWTs for the given workflow path, if it is specified. "
            + "Otherwise it will return all tokens for the current user. "
            + "For Admins if listAll is set to true, if the workflowPath is given, all tokens for all users will be "
            + "returned for the given workflowPath."
            + "For Admins if listAll is set to true and no workflowPath is given, all tokens for all users will be "
            + "returned.",
        responses = { @ApiResponse(responseCode = "200", description = "A response with the workflow authetnication "
            + "tokens", content = @Content(schema = @Schema(implementation = WorkflowTokenList.class))),
            @ApiResponse(responseCode = "403", description = "The calling user does not have the rights to retrieve "
                + "workflow authentication tokens."),
            @ApiResponse(responseCode = "500", description = "If there's a problem talking to the inernal token "
                + "database.") })
    @GET
    @Produces({ "application/vnd.mason+json", "application/json", "text/plain" })
    Response getWorkflowAuthenticationTokens(
        @Parameter(description = "The optional path of the workflow for which the tokens should be listed")
        @QueryParam("workflowPath") @DefaultValue("") final String workflowPath,
        @Parameter(description = "Optional parameter, only admins can list all"
            + "tokens. If the workflowPath is given tokens for all users and the given workflowPath will be "
            + "returned. If no workflowPath is given, all tokens, for all users and all workflows will be returned.")
        @QueryParam("listAll") @DefaultValue("false") final boolean listAll)
        throws PermissionException, SQLException;

    /**
     * Deletes a workflow authentication token. This actually invalidates token that can no longer be used to
     * authenticate.
     *
     * @param tokenId the ID of the token
     * @return success response for successfully deleted Token
     * @throws PermissionException
     * @throws WorkflowAutenticationTokenException
     */
    @Operation(summary = "Deletes a workflow authentication token, which is then invalidated and can no longer be "
        + "used to authenticate for workflow authentication.",
        description = "Users that are allowed to manipulate workflow authentication tokens can delete the tokens, "
            + "which they created themselves. They do not need to provide the usersname. "
            + "Admins can delete tokens for all users, to identify a user's token, the username has to be provided "
            + "when calling for deletion.",
        responses = { @ApiResponse(responseCode = "204", description = "Workflow Authentication token successfully "
            + "deleted."),
            @ApiResponse(responseCode = "403", description = "The calling user does not have appropriate permissions "
                + "to delete workflow authentication tokens."),
            @ApiResponse(responseCode = "409", description = "If the workflow authentication token could not be be "
                + "deleted.") })
    @DELETE
    Response deleteWorkflowAuthenticationToken(
        @Parameter(description = "The ID of the token that should be deleted")
        @QueryParam("tokenId") @DefaultValue("") final String tokenId)
        throws PermissionException, WorkflowAutenticationTokenException;

    @OPTIONS
    Response getFeatures();
}

package com.talbetia.enterprise.server.rest.api.v4.auth;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Resource for acquiring JWTs (JSON Web Tokens)
 *
 */
@Tag(name = "Session")
@Path("/v4/auth/jwt")
public interface Jwt {

    /**
     * Returns a new JWT (JSON Web Token) for the current user.
     *
     * @param validUntil optional timestamp the token should be valid until, must follow ISO-8601, eg.
     *            "uuuu-MM-dd'T'HH:mm"
     * @return the token as plain string
     * @throws PermissionException
     *
     */
    @Operation(summary = "Acquires a JWT (JSON Web Token) that can subsequently be used for authentication.",
        description = "The token will be issued for the current user. The token includes a snapshot of the user's "
            + "roles/groups which means subsequent changes to role/group memberships will not be reflected when "
            + "the token is used. It's not possible to revoke a token. The optional query parameter 'validUntil' "
            + "can be used to restrict the lifetime of the token. If no value is specified, the token will be valid "
            + "for the maximum possible lifetime which can be set in the server configuration.",
        responses = {
            @ApiResponse(responseCode = "200", description = "A response with the JWT token as a plain string",
                content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "422", description = "The requested lifetime is longer than the maximum allowed "
                + "lifetime.")
        })
    @GET
    Response getJwt(
        @Parameter(
            description = "The timestamp the token should be valid until; the format must follow ISO-8601, "
                + "e.g. {@code uuuu-MM-dd'T'HH:mm}")
        @QueryParam("validUntil") @DefaultValue("") final String validUntil)
        throws PermissionException;
}

package com.talbetia.enterprise.server.rest.api.v4.auth;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Shares the "Session" tag with the JWT resource. deleteSession is documented to return 200 even
 * when no session exists. getCookie answers 204 with the ID in the JSESSIONID cookie after one
 * redirect, so clients must follow redirects.
 */
@Tag(name = "Session")
@Path("/v4/auth/session")
public interface Session {

    /**
     * Destroys the current session (if a session exists).
     *
     * @return status 200 (successful logged out)
     */
    @Operation(summary = "Logs the user out by invalidating the current session.",
        responses = @ApiResponse(responseCode = "200"))
    @DELETE
    Response deleteSession();

    /**
     * Returns a session identifier such that it can be reused in subsequent requests.
     *
     * @return the session id as cookie
     * @throws PermissionException
     */
    @Operation(summary = "Creates a new sessions and returns a session ID.",
        description = "Creates a new session (if non exists yet) and returns the session identifier as a cookie "
            + "(JSESSIONID). This cookie can the be used instead of BASIC authentication. Note that due to "
            + "technical reasons this request will be redirected once therefore your client must follow redirects.",
        responses = @ApiResponse(responseCode = "204", description = "An empty response with the session ID set as a "
            + "cookie."))
    @GET
    Response getCookie()
        throws PermissionException;

}

/*
 * Declares the read-only admin endpoint GET /v4/admin/tokens, served as Mason or plain JSON, whose
 * body lists the core tokens held by executors.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.tokens;

import com.talbetia.enterprise.server.rest.api.v4.admin.tokens.ent.CoreTokenList;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Tag only groups the resource under Admin in the generated OpenAPI documentation. Because the
 * method returns a raw Response, the CoreTokenList schema below is documentation only and the
 * compiler never checks the real body against it.
 */
@Tag(name = "Admin")
@Path("/v4/admin/tokens")
@Produces({"application/vnd.mason+json", "application/json"})
public interface CoreTokens {

    /**
     * List all tokens currently in use.
     *
     * @return a {@link CoreTokenList} enumerating all tokens used by all executors.
     * @throws PermissionException
     */
    @GET
    @Operation(summary = "A list of all executor core tokens currently in use.",
    responses = @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = CoreTokenList.class)),
    description = "All core tokens currently in use"))
    public Response listCoreTokens() throws PermissionException;

}

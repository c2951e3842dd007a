package com.talbetia.enterprise.server.rest.api.v4.licenses;

import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource under /v4/licenses. GET and POST share the {type} path. GET returns information
 * about one master license type, and the overload without a path returns all of them. POST checks
 * out a client license, reading the request as JSON and answering with XML rather than the JSON
 * the GET endpoints produce.
 */
@Tag(name = "Licenses")
@Path("/v4/licenses")
public interface LicenseServer {

    /**
     * Retrieve information regarding a single master license, e.g. TeamSpace.
     *
     * @param type the requested license type
     * @return A response containing information about the master license
     */
    @Operation(summary = "Returns information about a single master license, e.g. TeamSpace.")
    @GET
    @Path("{type}")
    @Produces({"application/vnd.mason+json", "application/json"})
    Response listAvailableLicenses(@Parameter(description = "The requested license type.") @PathParam("type") String type);


    /**
     * Retrieve information regarding all available master licenses.
     *
     * @return A response containing information about all available master licenses
     */
    @Operation(summary = "Lists all available master licenses.")
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    Response listAvailableLicenses();


    /**
     * Check out a client license from the server
     *
     * @param licenseType
     *            - license type
     * @param info Additional information about the license, e.g. KNIME ID and MAC addresses
     * @return A response with the checked out license
     */
    @Operation(summary = "Checks out a client license of the requested type.")
    @POST
    @Path("{type}")
    @Consumes("application/json")
    @Produces("application/xml")
    Response checkoutLicense(
        @Parameter(description = "The requested license type.") @PathParam("type") String licenseType,
        @Parameter(description = "Additional information about the requested license.") LicenseRequest info);

}

/*
 * Serves license checkout and master-license listing over REST, using the license server service
 * looked up once per instance. Checkout returns the license text as XML, with an ETag from the
 * license hash code and an expiry at the end of its expiration day. Both listing methods use the
 * license store's hash as ETag and answer conditional requests before converting anything. Each
 * master license becomes a MasterLicenseInfo through convertMasterLicense, plus a self link and a
 * POST control clients use to request a license.
 */
package com.talbetia.enterprise.server.rest.impl.v4.licenses;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.licenses.LicenseServer;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.licenses.License;
import com.talbetia.licenses.LicenseTypes;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Implementation of the license server REST interface.
 */
public class LicenseServerImpl extends AbstractLicenseRESTService implements LicenseServer {

    /**
     * Named list type for the master license infos.
     */
    private static class LicenseList extends ArrayList<MasterLicenseInfo> {
        private static final long serialVersionUID = 1L;
    }


    /**
     * Resolved at construction, so the ApplicationContext must already provide this service when
     * the REST resource is created.
     */
    private final com.talbetia.enterprise.server.licenses.LicenseServer m_licenseServer =
        ApplicationContext.getDefault().getService(com.talbetia.enterprise.server.licenses.LicenseServer.class);


    @Override
    public Response checkoutLicense(final String licenseType, final LicenseRequest licenseRequest) {
        // The path segment is mapped to a license type before checkout; an absent client id is
        // passed on as null.
        final LicenseTypes lt = LicenseTypes.fromName(licenseType);
        try {
            com.talbetia.licenses.License l = m_licenseServer.checkoutLicense(lt,
                licenseRequest.getKnimeId().orElse(null), licenseRequest.getClientUser(), licenseRequest.getMACs());

            final EntityTag eTag = new EntityTag(Integer.toHexString(l.hashCode()));
            // A non-null builder means the client's cached copy matches; the reply is then a bare
            // 304 carrying the tag.
            Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            if (responseBuilder != null) {
                return Response.notModified().tag(eTag).build();
            }
            // Expiry is the last second of the expiration day in the server's default zone:
            // midnight of that day plus one day minus one second gives 23:59:59.
            ZonedDateTime expirationTime = ZonedDateTime
                .of(LocalDateTime.of(l.getExpirationDay(), LocalTime.of(0, 0, 0)).plusDays(1).minusSeconds(1),
                    ZoneId.systemDefault());
            Date expires = Date.from(expirationTime.toInstant());
            // The body is the license string itself, sent as UTF-8 XML.
            return Response.ok(l.getLicenseString()).tag(eTag).expires(expires)
                .type(MediaType.APPLICATION_XML_TYPE + "; charset=utf-8").build();

        } catch (com.talbetia.licenses.LicenseException ex) {
            // Report an unavailable license as a missing element.
            NoSuchElementException e = new NoSuchElementException(ex.getMessage());
            // Keeping the LicenseException as cause preserves its stack trace for whatever maps
            // NoSuchElementException to an HTTP error.
            e.initCause(ex);
            throw e;
        }

    }


    @Override
    public Response listAvailableLicenses() {
        final ServerLicenseHandler licenseHandler =
            ApplicationContext.getDefault().getService(ServerLicenseHandler.class);

        // The hash code of the license store serves as etag.
        final EntityTag eTag = new EntityTag(Integer.toHexString(licenseHandler.getLicenseStore().hashCode()));
        // A matching If-None-Match lets the precondition builder be returned without converting
        // any license.
        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }
        // Collected into LicenseList so the entity has a named concrete type rather than a bare
        // generic list.
        List<MasterLicenseInfo> masters = m_licenseServer.getMasterLicenses().stream()
            .map(l -> convertLicenseToMason(l))
            .collect(Collectors.toCollection(() -> new LicenseList()));
        return addProfileLink(Response.ok()).tag(eTag).entity(masters).build();
    }

    /**
     * Converts the license to the Mason object.
     *
     * @param masterLicense License
     * @return Mason object.
     */
    private MasterLicenseInfo convertLicenseToMason(final License masterLicense) {
        final MasterLicenseInfo.MasterLicenseInfoBuilder b =
            convertMasterLicense(masterLicense, m_licenseServer.getIssuedLicenses());

        // Sample request body attached to the request control as a template showing clients the
        // expected fields.
        LicenseRequest template = new LicenseRequest("01-12345678", "John Doe",
            Collections.singleton("AA:AA:AA:AA:AA:AA"));
        // The license-specific URI is the LicenseServer resource path followed by the license
        // name, and serves both as self link and as the POST target for checkout.
        URI uri = m_uriInfo.getBaseUriBuilder().path(LicenseServer.class)
            .path(masterLicense.getLicenseName().toString()).build();
        b.addControl(Control.builder(Relation.SELF, uri).build())
            .addControl(Control.builder(KnimeRelations.REQUEST_LICENSE, uri)
                .method(HttpMethod.POST)
                .encoding(Control.Encoding.Json)
                .output(MediaType.APPLICATION_XML)
                .template(template).build())
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
        return b.build();
    }


    @Override
    public Response listAvailableLicenses(final String licenseType) {
        final ServerLicenseHandler licenseHandler =
            ApplicationContext.getDefault().getService(ServerLicenseHandler.class);

        // The hash code of the license store serves as etag.
        final EntityTag eTag = new EntityTag(Integer.toHexString(licenseHandler.getLicenseStore().hashCode()));
        // Preconditions are checked before the lookup, so a matching ETag yields the precondition
        // response even when no master has the requested type.
        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }
        // Matches the request segment against each master's license name string and converts only
        // the first hit.
        Optional<MasterLicenseInfo> master = m_licenseServer.getMasterLicenses().stream()
            .filter(l -> l.getLicenseName().toString().equals(licenseType)).map(l -> convertLicenseToMason(l))
            .findFirst();
        // No match becomes NoSuchElementException naming the requested type.
        if (!master.isPresent()) {
            throw new NoSuchElementException("No master license for '" + licenseType + "' available.");
        }
        return addProfileLink(Response.ok()).tag(eTag).entity(master.get()).build();
    }

}

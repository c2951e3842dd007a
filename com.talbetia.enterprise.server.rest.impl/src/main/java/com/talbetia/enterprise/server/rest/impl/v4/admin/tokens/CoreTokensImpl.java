/*
 * Serves the admin-only list of core tokens currently in use, read from the TokenServer service. A
 * request must pass an admin check, then a license check for the core token feature, then an ETag
 * precondition test; only then is the full list built. That list carries a namespace, a self
 * control, and one entry per token sorted by key. The ETag is the hex hash code of the in-use map,
 * so a client whose conditional request matches it gets no list back.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.tokens;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.tokens.CoreTokens;
import com.talbetia.enterprise.server.rest.api.v4.admin.tokens.ent.CoreTokenList;
import com.talbetia.enterprise.server.rest.api.v4.admin.tokens.ent.UsedCoreToken;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.tokens.TokenServer;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.licenses.LicenseFeatures;

import java.util.NoSuchElementException;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class CoreTokensImpl extends AbstractRESTService implements CoreTokens {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response listCoreTokens() throws PermissionException {
        // Only accessible for administrators
        final boolean isAdmin = m_userRightsManager.isAdmin();
        // The admin check runs before any license or token lookup, so a non-admin gets a
        // PermissionException whatever the license state.
        if (!isAdmin) {
            throw new PermissionException(
                "User '" + m_userRightsManager.getUsername() + "' does not have administrator privileges.");
        }

        ServerLicenseHandler lh = (ServerLicenseHandler)ApplicationContext.getDefault().getService(ServerLicenseHandler.class);
        // A non-null result from checkLicense counts as a failure and becomes the exception
        // message; only null lets the request continue.
        if (lh.checkLicense(LicenseFeatures.CoreTokenServer) != null) {
            throw new NoSuchElementException(lh.checkLicense(LicenseFeatures.CoreTokenServer));
        }

        TokenServer ts = ApplicationContext.getDefault().getService(TokenServer.class);

        // Compute etag
        final EntityTag eTag = new EntityTag(Integer.toHexString(ts.getTokensInUse().hashCode()));

        // Evaluate preconditions
        final Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        // evaluatePreconditions returns a builder only when the request's conditional headers
        // decide the outcome, for example a matching If-None-Match giving 304 Not Modified; null
        // means the full list must be built.
        if (responseBuilder != null) {
            return responseBuilder.build();
        }

        // Create result
        final CoreTokenList.CoreTokenListBuilder builder = CoreTokenList.builder()
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build());

        // Sorting by key gives a stable order. Each map value is a pair whose first and second
        // elements follow the key as the builder's arguments.
        ts.getTokensInUse().entrySet().stream()
        .sorted((left, right) -> left.getKey().compareTo(right.getKey()))
        .map(entry ->
             UsedCoreToken.builder(
                                   entry.getKey(),
                                   entry.getValue().getFirst(),
                                   entry.getValue().getSecond())
             .build())
        .forEach(token -> builder.addToken(token));

        // Create response
        return addProfileLink(Response.ok(builder.build()).tag(eTag)).build();
    }
}

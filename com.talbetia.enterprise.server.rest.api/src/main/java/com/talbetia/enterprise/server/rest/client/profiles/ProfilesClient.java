/*
 * Reads the server's profile list and downloads profile contents through two proxies that share
 * one 30-second timeout. getProfileList maps 404 and 401 replies to UnsupportedOperationException.
 * getProfiles joins the requested names into one comma-separated parameter and hands back the raw
 * response stream. getContentsAddress builds the URI of the download resource from the REST base
 * address.
 */
package com.talbetia.enterprise.server.rest.client.profiles;

import static com.talbetia.enterprise.server.rest.AutocloseableResponse.acr;

import com.talbetia.enterprise.server.rest.AutocloseableResponse;
import com.talbetia.enterprise.server.rest.api.v4.profiles.ProfileDownload;
import com.talbetia.enterprise.server.rest.api.v4.profiles.Profiles;
import com.talbetia.enterprise.server.rest.api.v4.profiles.ent.ProfileList;
import com.talbetia.enterprise.server.rest.client.AbstractClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;

public class ProfilesClient extends AbstractClient {
    private final Profiles m_profiles;
    private final ProfileDownload m_profileDownload;

    /**
     * This timeout applies to both proxies, independent of DEFAULT_TIMEOUT.
     */
    private static final Duration PROFILES_TIMEOUT = Duration.ofSeconds(30);

    public ProfilesClient(final URI restAddress) throws InstantiationException, IllegalAccessException, IOException {
        super(restAddress);
        m_profiles = createProxy(Profiles.class, m_restAddress, null, null, "Explorer01", PROFILES_TIMEOUT);
        m_profileDownload = createProxy(ProfileDownload.class, m_restAddress, null, null, "Explorer01", PROFILES_TIMEOUT);
    }

    public ProfileList getProfileList() throws IOException {
        try (final ThreadLocalHTTPAuthenticator.AuthenticationCloseable c =
            ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            try (final AutocloseableResponse res = acr(m_profiles.getProfileList())) {
                return res.readEntity(ProfileList.class);
            }
        } catch (NotFoundException | NotAuthorizedException e) {
            // UnsupportedOperationException is unchecked, so callers are not forced to handle a
            // server that lacks profiles.
            throw new UnsupportedOperationException("Server doesn't support profiles", e);
        }
    }

    public InputStream getProfiles(final List<String> profileList) throws IOException {
        String profiles = null;
        // CollectionUtils.isEmpty is true for both null and empty lists, so the parameter stays
        // null in those cases. For example, ["a", "b"] becomes "a,b".
        if (!CollectionUtils.isEmpty(profileList)) {
            profiles = String.join(",", profileList);
        }

        // The Response is neither wrapped nor closed here, because closing it would close the
        // entity stream. The caller owns the returned stream and must close it.
        final Response res = m_profileDownload.getProfiles(profiles);
        return (InputStream)res.getEntity();
    }

    public URI getContentsAddress() {
        // UriBuilder.path(Class) appends the @Path value declared on ProfileDownload to the REST
        // base address.
        return UriBuilder.fromUri(m_restAddress).path(ProfileDownload.class).build();
    }
}

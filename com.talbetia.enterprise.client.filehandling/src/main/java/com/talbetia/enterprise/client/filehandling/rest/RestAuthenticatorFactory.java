package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestSession;
import com.talbetia.enterprise.client.rest.WrappedAuthenticator;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.knime.core.util.auth.Authenticator;

/**
 * Makes the authenticators of the REST client for the address of a repository, e.g.
 * <code>http://host:8080/knime/rest/v4/repository</code> or <code>http://host:8080/knime/rest</code>: the server's
 * address is the part before its REST path <code>/rest</code>.
 */
public final class RestAuthenticatorFactory {

    /** The client type the connectors send. */
    private static final String CLIENT_TYPE = "Explorer01";

    private static final String REST_PATH = "/rest";

    private RestAuthenticatorFactory() {
    }

    /**
     * @param repositoryUrl the address of the repository
     * @param authenticator what signs the requests in
     * @return an authenticator of the REST client that signs in with it
     */
    public static RestAuthenticator create(final URI repositoryUrl, final Authenticator authenticator) {
        return new WrappedAuthenticator(getServerAddress(repositoryUrl), REST_PATH, authenticator, CLIENT_TYPE,
            new byte[0]);
    }

    /**
     * Signs in at the server.
     *
     * @param repositoryUrl the address of the repository
     * @param user the user
     * @param password the password
     * @param connectionTimeout how long connecting may take
     * @return the signed-in session
     * @throws IOException if the server refuses, with its message
     */
    public static RestAuthenticator create(final URI repositoryUrl, final String user, final String password,
        final Duration connectionTimeout) throws IOException {
        final RestSession session =
            new RestSession(getServerAddress(repositoryUrl), REST_PATH, connectionTimeout, CLIENT_TYPE, null);
        final IStatus status = session.login(user, password);
        if (!status.isOK()) {
            throw new IOException(status.getMessage(), status.getException());
        }
        return session;
    }

    private static String getServerAddress(final URI repositoryUrl) {
        final String path = StringUtils.removeEnd(repositoryUrl.getRawPath(), "/");
        final int rest = (path + "/").indexOf(REST_PATH + "/");
        return repositoryUrl.getScheme() + "://" + repositoryUrl.getRawAuthority()
            + (rest < 0 ? path : path.substring(0, rest));
    }
}

package com.talbetia.enterprise.server.rest.client.auth;

import static com.talbetia.enterprise.server.rest.AutocloseableResponse.acr;

import com.talbetia.enterprise.server.rest.AutocloseableResponse;
import com.talbetia.enterprise.server.rest.api.v4.auth.Session;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.PermissionException;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import javax.ws.rs.core.Cookie;

/**
 * Signs a user in at the server's session endpoint (<code>/v4/auth/session</code>) with BASIC and hands out the
 * session cookie, which signs the user's later requests in.
 */
public class SessionClient extends AbstractClient {

    /** The name of the servlet container's session cookie. */
    private static final String SESSION_COOKIE = "JSESSIONID";

    private final Session m_session;

    /**
     * @param restAddress the address of the REST API
     * @param user the user
     * @param password the user's password
     * @param timeout connection and read timeout
     */
    public SessionClient(final URI restAddress, final String user, final String password, final Duration timeout) {
        super(restAddress);
        m_session = createProxy(Session.class, m_restAddress, user, password, null, timeout);
    }

    /**
     * Signs in; the server answers with a redirect that this client follows, and sets the cookie of the session in
     * which the user is signed in.
     *
     * @return the session cookie, empty if the server set none
     * @throws javax.ws.rs.NotAuthorizedException if the user cannot be authenticated
     * @throws PermissionException declared by the endpoint; the client gets the server's refusals as
     *             {@link javax.ws.rs.WebApplicationException}s
     */
    public Optional<Cookie> getSessionCookie() throws PermissionException {
        try (AutocloseableResponse res = acr(m_session.getCookie())) {
            return Optional.ofNullable(res.getCookies().get(SESSION_COOKIE));
        }
    }
}

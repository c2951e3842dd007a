package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.auth.SessionClient;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.server.util.ClientTypeHeader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;

import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Represents a session with the REST server.
 */
public class RestSession implements RestAuthenticator {

    private static final String LOGIN_ERROR = "Error occurred during login.";

    private static final String SESSION_PATH = "/v4/auth/session";

    private static final String V4_PATH = "/v4";

    private static final String PLUGIN_ID = "com.talbetia.enterprise.client.rest";

    /**
     * Read from the system property once at class load. A value parseDuration rejects makes class
     * initialization fail, so no RestSession can be created.
     */
    private static final Duration DEFAULT_TIMEOUT;
    static {
        String defaultTimeout = System.getProperty("com.talbetia.explorer.rest.session.default_timeout", "15s");
        try {
            DEFAULT_TIMEOUT = RestServerContent.parseDuration(defaultTimeout);
        } catch (NumberFormatException e) {
            throw new RuntimeException(
                "Invalid format for property 'com.talbetia.explorer.rest.session.default_timeout': " + e.getMessage(), e);
        }
    }

    /**
     * Non-null means logged in; cleared only by logout().
     */
    private Cookie m_sessionCookie;

    private final String m_serverAddress;

    private final String m_restPath;

    private final Duration m_connectionTimeout;

    private String m_user;

    /**
     * Null means not yet queried in this session; reset by logout().
     */
    private Boolean m_isAdmin;

    /**
     * Kept so reconnect() can repeat the login; cleared by logout().
     */
    private String m_password;

    private ServerInformation m_serverInformation;

    private final String m_clientType;

    private final byte[] m_clientKey;

    /**
     * Cached bearer token, replaced when it expires within a minute.
     */
    private String m_jwt;


    /**
     * Instantiates a new {@link RestSession} with the default timeout.
     *
     * @param serverAddress address of the server without the rest part
     * @param restPath path to the REST API (i.e. everything after the server address)
     * @param clientType to be used for identification to the server
     * @param clientKey to identify against the server
     */
    public RestSession(final String serverAddress, final String restPath, final String clientType, final byte[] clientKey) {
        this(serverAddress, restPath, DEFAULT_TIMEOUT, clientType, clientKey);
    }

    /**
     * Instantiates a new {@link RestSession} with the given timeout.
     *
     * @param serverAddress address of the server without the rest part
     * @param restPath path to the REST API (i.e. everything after the server address)
     * @param connectionTimeout duration of requests
     * @param clientType to be used for identification to the server
     * @param clientKey to identify against the server
     */
    public RestSession(final String serverAddress, final String restPath, final Duration connectionTimeout,
        final String clientType, final byte[] clientKey) {
        m_serverAddress = serverAddress;
        m_restPath = restPath;
        m_connectionTimeout = connectionTimeout;
        m_clientType = clientType;
        m_clientKey = clientKey;
    }

    /**
     * Tries to log in to the server.
     *
     * @param username username to log in with
     * @param password password to log in with
     * @return an Eclipse status indicating success or error
     */
    public IStatus login(final String username, final String password) {
        setUser(username);
        return login(password);
    }

    /**
     * Tries to log in to the server, username must have been already set via {@link #setUser(String)} or {@link
     * #login(String, String)}.
     *
     * @param password password to log in with
     * @return an Eclipse status indicating success or error
     */
    public IStatus login(final String password) {
        // Server information is reset so it is fetched again. The password is stored before the
        // user check, so reconnect() reuses it even if this attempt fails.
        m_serverInformation = null;
        m_password = password;
        if (m_user == null) {
            return new Status(IStatus.ERROR, PLUGIN_ID, "Error occurred during login: No user set.");
        }
        try {
            SessionClient session = new SessionClient(new URI(getRestAddress()), m_user, password, m_connectionTimeout);
            final Optional<Cookie> cookie = session.getSessionCookie();
            if (cookie.isPresent()) {
                m_sessionCookie = cookie.get();
            } else {
                // A failed attempt leaves any earlier session cookie in place.
                return new Status(IStatus.ERROR, PLUGIN_ID, "Error occurred during login: No session cookie available.");
            }
        } catch (NotAuthorizedException e) {
            return new Status(IStatus.ERROR, PLUGIN_ID,
                "User '" + m_user + "' cannot be authenticated, probably the password is wrong.", e);
        } catch (ProcessingException e) {
            // Reports the underlying cause, such as a connection error, rather than the JAX-RS
            // wrapper.
            if (e.getCause() != null) {
                return new Status(IStatus.ERROR, PLUGIN_ID, LOGIN_ERROR, e.getCause());
            } else {
                return new Status(IStatus.ERROR, PLUGIN_ID, LOGIN_ERROR, e);
            }
        } catch (Throwable e) {
            // Every failure becomes an error status; login never throws.
            return new Status(IStatus.ERROR, PLUGIN_ID, LOGIN_ERROR, e);
        }
        return new Status(IStatus.OK, PLUGIN_ID, "Login successful");
    }

    /**
     * Tries to reconnect to the server with the last used password.
     *
     * @return an Eclipse status indicating success or error
     */
    public IStatus reconnect() {
        // will overwrite server info!
        if (m_password == null) {
            // and none available if there were no connects before
            return new Status(IStatus.ERROR, PLUGIN_ID, "Error occurred during reconnect: No password set.");
        }
        return login(m_password);
    }

    @Override
    public boolean isAuthenticated() {
        if (m_sessionCookie != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the session cookie.
     *
     * @return the session cookie or null if not connected
     */
    public Cookie getSessionCookie() {
        return m_sessionCookie;
    }

    @Override
    public String getRestAddress() {
        return (m_serverAddress.endsWith("/") ? m_serverAddress.substring(0, m_serverAddress.length() - 1)
            : m_serverAddress) + m_restPath;
    }

    @Override
    public void logout() {
        WebClient client = null;
        // Authentication popups are suppressed so a failed session delete does not prompt the
        // user.
        try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable c =
            ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = RestServerContent.createClient(getRestAddress() + SESSION_PATH, RestSession.this);
            client.delete().close();
        } catch (final Exception e) {
            //exceptions when deleting the session should not result in errors.
        } finally {
            if (client != null) {
                client.close();
            }
        }
        // Local state is cleared whatever the server answered. m_user is kept, so login(password)
        // works again afterwards.
        m_sessionCookie = null;
        m_isAdmin = null;
        m_password = null;
        m_jwt = null;
    }

    @Override
    public String getUser() {
        return m_user;
    }

    @Override
    public void setUser(final String user) {
        m_user = user;
    }

    @Override
    public boolean isAdmin() {
        if (m_isAdmin == null && isAuthenticated()) {
            WebClient client = RestServerContent.createClient(getRestAddress() + V4_PATH, RestSession.this);
            try (final Response response = client.get()) {
                // Any header value other than "true", including a missing header, yields false.
                m_isAdmin = "true".equals(response.getHeaderString("KNIME-Is-Admin"));
            } finally {
                client.close();
            }
        }
        // isAuthenticated() is evaluated first, so the null Boolean is never unboxed when not
        // logged in.
        if (isAuthenticated() && m_isAdmin) {
            return true;
        }
        return false;
    }

    @Override
    public String getServerAddress() {
        return m_serverAddress;
    }

    @Override
    public String getRestPath() {
        return m_restPath;
    }

    @Override
    public ServerInformation getServerInformation() {
        if (m_serverInformation == null) {
            // Sent without the session cookie, carrying only the client type header; cached until
            // the next login.
            WebClient client =
                    WebClient.create(StringUtils.removeEnd(getRestAddress(), "/"),
                                     Arrays.asList(new MasonDeserializer()));
            try {
                Util.configureSSLOnClient(client);
                client.header("X-KNIME-Client-Type", getClientTypeHeader(client.getCurrentURI().getPath()));
                m_serverInformation = client.get(ServerInformation.class);
            } finally {
                client.close();
            }
        }
        return m_serverInformation;
    }

    @Override
    public void authorizeClient(final Client client) throws CouldNotAuthorizeException {
        checkConnected();
        client.cookie(m_sessionCookie);
    }

    /**
     * @return an String that can be given to a HTTP Authorization header to authorize requests
     *
     * @throws CouldNotAuthorizeException
     */
    @Override
    public String getAuthorization() throws CouldNotAuthorizeException {
        checkConnected();
        // A cached token is reused until it is within 60000 ms (one minute) of expiry.
        if (m_jwt == null || checkExpiredJWT(m_jwt)) {
            m_jwt = this.createJWT().orElseThrow(() -> new CouldNotAuthorizeException("No JWT provided by server."));
        }
        return "Bearer " + m_jwt;
    }

    /**
     * Checks if the provided JWT is expired or expires within the next minute
     *
     * @param jwt
     * @return {@code true} if the JWT is expired, {@code false} otherwise
     */
    private static boolean checkExpiredJWT(final String jwt) {
        try {
            // parse only the unsigned part, the signature is not checked here
            final Object body = Jwts.parser().parse(jwt.substring(0, jwt.lastIndexOf('.') + 1)).getBody();
            return body instanceof Claims
                    && ((Claims)body).getExpiration().before(new Date(System.currentTimeMillis() + 60000));
        } catch (ExpiredJwtException ex) {
            return true;
        }
    }

    /**
     * Creates a new JWT on the server
     *
     * @return the freshly minted JWT
     * @throws CouldNotAuthorizeException thrown when a new JWT can't be retrieved from the server.
     */
    private Optional<String> createJWT() throws CouldNotAuthorizeException {
        WebClient client = null;
        try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable c =
            ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = RestServerContent.createClient(getRestAddress() + "/v4/auth/jwt", this);
            try (final Response loginResponse = client.get()) {
                // A non-success status throws with the server's response body as the message.
                if (loginResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    throw new CouldNotAuthorizeException(
                        "Error while retrieving a JWT from server: " + loginResponse.readEntity(String.class));
                }
                // A null body becomes an empty Optional, which getAuthorization() turns into an
                // exception.
                return Optional.ofNullable(loginResponse.readEntity(String.class));
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    @Override
    public void authorizeClient(final URLConnection client) throws CouldNotAuthorizeException {
        checkConnected();
        // The cookie's string form is sent as the raw Cookie request header.
        client.addRequestProperty("Cookie", m_sessionCookie.toString());
    }

    @Override
    public String getClientTypeHeader(final String path) {
        // The path is cut from "/rest/" or from a trailing "/rest". For example, "/knime/rest/v4"
        // gives "/rest/v4", and "/knime/rest" gives "/rest". Without a match the whole path is
        // used, so "/knime/restx" stays unchanged.
        int idx1 = path.indexOf("/rest/");
        int idx = (idx1 < 0) && path.endsWith("/rest") ? path.indexOf("/rest") : path.indexOf("/rest/");
        idx=idx<0?0:idx;
        return ClientTypeHeader.getClientTypeHeader(m_clientType, path.substring(idx), m_clientKey);
    }

    private void checkConnected() throws CouldNotAuthorizeException {
        // Every authorization path requires a prior successful login.
        if (m_sessionCookie == null) {
            throw new CouldNotAuthorizeException(
                "Not connected to '" + m_serverAddress + "', please login and try again.");
        }
    }

}

package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.server.util.ClientTypeHeader;

import java.net.URLConnection;
import java.util.Arrays;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.Validate;
import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.auth.Authenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Rest authenticator that wraps another authenticator.
 * 
 */
public class WrappedAuthenticator implements RestAuthenticator {

    private final String m_serverAddress;
    private final String m_restPath;
    private final Authenticator m_serverAuthenticator;

    private Boolean m_isAdmin;

    private ServerInformation m_serverInformation;

    private final String m_clientType;

    private final byte[] m_clientKey;

    private static final String V4_PATH = "/v4";

    /**
     * 
     * @param serverAddress the knime-server address
     * @param restPath a rest path, e.g. "/rest" or "/rest/v4" (must not be null)
     * @param serverAuthenticator the wrapped authenticator
     * @param clientType
     * @param clientKey
     */
    public WrappedAuthenticator(final String serverAddress, final String restPath,
        final Authenticator serverAuthenticator, final String clientType, final byte[] clientKey) {
        // Every argument is required. Validate.notNull throws IllegalArgumentException with the
        // given message on null.
        Validate.notNull(serverAddress, "Server address required.");
        m_serverAddress = serverAddress;

        Validate.notNull(restPath, "Rest path required.");
        m_restPath = restPath;
        
        Validate.notNull(serverAuthenticator, "Authenticator required.");
        m_serverAuthenticator = serverAuthenticator;

        Validate.notNull(clientType, "Client type required.");
        m_clientType = clientType;

        Validate.notNull(clientKey, "Client key required.");
        m_clientKey = clientKey;
    }

    @Override
    public boolean isAuthenticated() {
        // Always reports authenticated. No check against the server is made here.
        return true;
    }

    /**
     * Construct URL to rest endpoint including path version.
     *
     * @return the URL of the REST-interface
     */
    @Override
    public String getRestAddress() {
        return (m_serverAddress.endsWith("/") ? m_serverAddress.substring(0, m_serverAddress.length() - 1)
            : m_serverAddress) + m_restPath;
    }

    @Override
    public void logout() {
        throw new UnsupportedOperationException();

    }

    @Override
    public String getUser() {
        // A user name is only available when the wrapped authenticator is itself a
        // RestAuthenticator.
        if (m_serverAuthenticator instanceof RestAuthenticator) {
            return ((RestAuthenticator)m_serverAuthenticator).getUser();
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUser(final String user) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAdmin() {
        // The admin flag is looked up once and then cached. It is true only if the
        // "KNIME-Is-Admin" header on a GET to the v4 root is exactly "true"; a missing header
        // gives false.
        if (m_isAdmin == null) {
            final WebClient client = RestServerContent.createClient(getRestAddress() + V4_PATH, this);
            try (Response response = client.get()) {
                m_isAdmin = "true".equals(response.getHeaderString("KNIME-Is-Admin"));
            } finally {
                client.close();
            }
        }
        return m_isAdmin;
    }

    /**
     * @return the serverAddress The server address (without any path)
     */
    @Override
    public String getServerAddress() {
        return m_serverAddress;
    }

    /**
     * @return the restPath e.g. "/rest"
     */
    @Override
    public String getRestPath() {
        return m_restPath;
    }

    @Override
    public ServerInformation getServerInformation() {
        // Server information is fetched on first use and reused after that.
        if (m_serverInformation == null) {
            final WebClient client =
                WebClient.create(getRestAddress(), Arrays.asList(new MasonDeserializer()));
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

    /* (non-Javadoc)
     * @see com.talbetia.enterprise.client.rest.RestAuthenticator#authorizeClient(org.apache.cxf.jaxrs.client.Client)
     */
    @Override
    public void authorizeClient(final Client client) throws CouldNotAuthorizeException {
        // A wrapped RestAuthenticator authorizes the client itself. Any other authenticator only
        // supplies the Authorization header value.
        if (m_serverAuthenticator instanceof RestAuthenticator) {
            ((RestAuthenticator)m_serverAuthenticator).authorizeClient(client);
        } else {
            client.header("Authorization", m_serverAuthenticator.getAuthorization());
        }
    }

    /* (non-Javadoc)
     * @see com.talbetia.enterprise.client.rest.RestAuthenticator#authorizeClient(java.net.URLConnection)
     */
    @Override
    public void authorizeClient(final URLConnection client) throws CouldNotAuthorizeException {
        // URL connections are always authorized by the wrapped authenticator, whatever its type.
        m_serverAuthenticator.authorizeClient(client);
    }

	@Override
	public String getClientTypeHeader(final String path) {
        // the header is computed over the path part starting at the rest root
        int idx = path.indexOf("/rest/") < 0 && path.endsWith("/rest") ? path.indexOf("/rest") : path.indexOf("/rest/");
        idx = idx < 0 ? 0 : idx;
		return ClientTypeHeader.getClientTypeHeader(m_clientType, path.substring(idx), m_clientKey);
	}

    /**
     * Returns the authorization data of the wrapped authenticator which can be set as authorization header field.
     *
     * @return authorization data of the wrapped authenticator
     * @throws CouldNotAuthorizeException if the authentication fails
     */
    @Override
    public String getAuthorization() throws CouldNotAuthorizeException {
        return m_serverAuthenticator.getAuthorization();
    }
}

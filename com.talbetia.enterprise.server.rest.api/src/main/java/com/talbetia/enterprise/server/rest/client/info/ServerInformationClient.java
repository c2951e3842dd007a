/*
 * Fetches the server's information entity over REST through a proxy of the Billboard interface.
 * The constructor builds the proxy once with the default timeout. getServerInformation suppresses
 * authentication popups on the current thread for the duration of the request and reads the
 * response into a ServerInformation. A server-side 500 becomes
 * InvalidServerConfigurationException, and any other failure is wrapped in a generic Exception.
 */
package com.talbetia.enterprise.server.rest.client.info;

import static com.talbetia.enterprise.server.rest.AutocloseableResponse.acr;

import com.talbetia.enterprise.server.rest.AutocloseableResponse;
import com.talbetia.enterprise.server.rest.api.Billboard;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.server.rest.client.auth.InvalidServerConfigurationException;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.InternalServerErrorException;

import org.knime.core.util.ThreadLocalHTTPAuthenticator;

public class ServerInformationClient extends AbstractClient {

	private final Billboard m_billboard;

	public ServerInformationClient(final URI restAddress)
			throws InstantiationException, IllegalAccessException, IOException {
		super(restAddress);
		m_billboard = createProxy(Billboard.class, m_restAddress, null, null, "Explorer01", DEFAULT_TIMEOUT);
	}

	public ServerInformation getServerInformation() throws Exception {
		// The closeable is released when the outer block exits, whether the request succeeds or
		// throws.
		try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
			try (AutocloseableResponse res = acr(m_billboard.getBillboardAsMason())) {
				return res.readEntity(ServerInformation.class);
			}
		} catch (InternalServerErrorException e) {
			// An exception thrown from this catch clause is not caught by the sibling catch below,
			// so callers receive InvalidServerConfigurationException itself rather than the
			// wrapping Exception.
			throw new InvalidServerConfigurationException(e.getMessage());
		} catch (final Exception e) {
			throw new Exception("Could not retrieve necessary information for login from KNIME Server.", e);
		}
	}
}

/*
 * Lists and checks out client licenses through a LicenseServer proxy, with an optional custom
 * timeout. Both public methods treat three cases as a server without license support: a text/html
 * reply, a 401 (NotAuthorizedException) and a 404 (NotFoundException). In each of these cases they
 * return an empty list instead of throwing. checkoutLicenses sends one request per license type
 * and collects the string bodies in iteration order. Both methods suppress authentication popups
 * for each request.
 */
package com.talbetia.enterprise.server.rest.client.licenses;

import static com.talbetia.enterprise.server.rest.AutocloseableResponse.acr;

import com.talbetia.enterprise.server.rest.AutocloseableResponse;
import com.talbetia.enterprise.server.rest.api.v4.licenses.LicenseServer;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.LicenseRequest;
import com.talbetia.enterprise.server.rest.api.v4.licenses.ent.MasterLicenseInfo;
import com.talbetia.enterprise.server.rest.client.AbstractClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;

public class LicenseClient extends AbstractClient {

	private final LicenseServer m_licenseServer;

	/**
	 * Delegates to the timeout overload, passing DEFAULT_TIMEOUT.
	 */
	public LicenseClient(final URI restAddress) throws InstantiationException, IllegalAccessException, IOException {
		this(restAddress, DEFAULT_TIMEOUT);
	}

	public LicenseClient(final URI restAddress, final Duration timeout) throws InstantiationException, IllegalAccessException, IOException {
		super(restAddress);
		m_licenseServer = createProxy(LicenseServer.class, m_restAddress, null, null, "Explorer01", timeout);
	}

	public List<MasterLicenseInfo> listAvailableLicenses() {
		try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
			try (AutocloseableResponse res = acr(m_licenseServer.listAvailableLicenses())) {
				final GenericType<List<MasterLicenseInfo>> type = new GenericType<List<MasterLicenseInfo>>() {};
				// A text/html body cannot be deserialized as a license list, so it is answered
				// with an empty list.
				if("text/html".equals(res.getHeaderString("Content-Type"))) {
					return Collections.emptyList();
				}
				return res.readEntity(type);
			}
		} catch (NotAuthorizedException | NotFoundException e) {
			// Logged only at info level, so a server without license support looks to callers the
			// same as one offering no licenses.
			NodeLogger.getLogger(getClass()).info(
					"Server '" + m_restAddress + "' does not support client licenses.", e);
			return Collections.emptyList();
		}
	}

	/**
	 * An empty licenseTypes collection returns an empty list without contacting the server. An
	 * HTML reply, 401 or 404 on any type discards everything already collected. For example, with
	 * types [a, b], a 404 on b returns an empty list, not a's data. A response whose entity is not
	 * an InputStream is skipped silently, so the result can be shorter than licenseTypes.
	 */
	public List<String> checkoutLicenses(final Collection<String> licenseTypes, final LicenseRequest request) throws IOException {
		final List<String> licenseData = new ArrayList<>();
		for (final String licenseType : licenseTypes) {
			try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
				try (AutocloseableResponse res = acr(m_licenseServer.checkoutLicense(licenseType, request))) {
					final String contentType = res.getHeaderString("Content-Type");
					if("text/html".equals(contentType)) {
						return Collections.emptyList();
					}
					final Object entity = res.getEntity();
					if(entity instanceof InputStream) {
						// The charset comes from the "encoding" parameter of Content-Type and
						// defaults to UTF-8 when the header is absent or lacks that parameter. For
						// example, "text/plain;encoding=ISO-8859-1" decodes as ISO-8859-1.
						final String encoding = contentType != null ? MediaType.valueOf(contentType).getParameters().getOrDefault("encoding", "UTF-8") : "UTF-8";
						licenseData.add(IOUtils.toString((InputStream)entity, encoding));
					}
				}
			} catch (NotAuthorizedException | NotFoundException e) {
				NodeLogger.getLogger(getClass()).info(
						"Server '" + m_restAddress + "' does not support client licenses.", e);
				return Collections.emptyList();
			}
		}
		return licenseData;
	}
}

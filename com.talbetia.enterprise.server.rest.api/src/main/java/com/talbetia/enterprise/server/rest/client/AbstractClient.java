package com.talbetia.enterprise.server.rest.client;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONDeserializer;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.WebClient;

/**
 * Base of the clients of single parts of the server's REST API, each calling it through proxies of its JAX-RS
 * interfaces.
 */
public abstract class AbstractClient {

    /** The version of the REST API that the clients speak, sent in the header <code>KNIME-API-Version</code>. */
    public static final String CLIENT_VERSION = KnimeServerConstants.KNIME_SERVER_VERSION;

    /** Connection and read timeout of a client that gives none. */
    protected static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    /** The address of the REST API, e.g. <code>http://localhost:8080/knime/rest</code>. */
    protected final URI m_restAddress;

    /**
     * @param restAddress the address of the REST API
     */
    protected AbstractClient(final URI restAddress) {
        m_restAddress = restAddress;
    }

    /**
     * Creates a proxy that calls a JAX-RS interface of the server, reading and writing JSON and Mason, following
     * redirects.
     *
     * @param cls the JAX-RS interface
     * @param address the address of the REST API
     * @param user the user who signs in with BASIC, or <code>null</code> for none
     * @param password the user's password
     * @param clientType sent in the header <code>X-KNIME-Client-Type</code>, or <code>null</code> for none
     * @param timeout connection and read timeout
     * @param <T> the interface
     * @return the proxy
     */
    protected static <T> T createProxy(final Class<T> cls, final URI address, final String user,
        final String password, final String clientType, final Duration timeout) {
        final List<Object> providers =
            Arrays.asList(new MasonDeserializer(), new GenericJSONDeserializer(), new GenericJSONSerializer(true));
        final T proxy = JAXRSClientFactory.create(address.toString(), cls, providers, user, password, null);
        Util.configureSSLOnClient(proxy);
        Util.setConnectionTimeoutOnClient(proxy, timeout);
        Util.setReadTimeoutOnClient(proxy, timeout);
        final Client client = WebClient.client(proxy).header("KNIME-API-Version", CLIENT_VERSION);
        if (clientType != null) {
            client.header("X-KNIME-Client-Type", clientType);
        }
        return proxy;
    }
}

package com.talbetia.enterprise.server.rest.api;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.knime.core.util.EclipseUtil;
import org.knime.core.util.KNIMEServerHostnameVerifier;

public class Util {

    /**
     * Filled on the first call and reused afterwards, so the classpath scan runs once. Access is
     * guarded by the synchronized method.
     */
    private static Collection<Class<?>> providerClasses;


    private Util() {}

    /**
     * Iterates over all classes of all plug-ins that are annotated with @Provider and returns instantiations of
     * those.
     *
     * @return a list of instances of all {@link Provider} classes.
     *
     * @throws IOException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static synchronized List<Object> getJaxRSProviders() throws IOException, InstantiationException, IllegalAccessException {
        // The scan uses Util's own class loader, so only classes visible to it are found.
        if (providerClasses == null) {
            providerClasses = EclipseUtil.findClasses(
                    new EclipseUtil.AnnotationClassFilter(Provider.class), Util.class.getClassLoader());
        }
        List<Object> jaxRsProviders = new ArrayList<>();
        for (Class<?> cl : providerClasses) {
            // Each call creates fresh instances, so clients never share provider objects. Every
            // @Provider class needs an accessible no-argument constructor.
            jaxRsProviders.add(cl.newInstance());
        }
        return jaxRsProviders;
    }

    /**
     * Creates a default JAX-RS client with basic auth configured.
     *
     * @param clientBuilder The JAX-RS client builder
     * @param username The username for basic auth.
     * @param password The password for basic auth.
     *
     * @return A new JAX-RS client
     *
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws IOException
     */
    public static Client createDefaultClient(final ClientBuilder clientBuilder, final String username,
        final String password) throws InstantiationException, IllegalAccessException, IOException {
        for (Object provider : getJaxRSProviders()) {
            clientBuilder.register(provider);
        }

        // The basic-auth filter is registered after all discovered providers, on the same builder,
        // which is then built.
        return clientBuilder.register(new BASICAuthenticator(username, password)).build();
    }

    /**
     * Configures the SSL settings on the jax-rs client on a proxy object.
     *
     * @param proxy A auto-generated Client interface.
     */
    public static void configureSSLOnClient(final Object proxy) {
        // The proxy must be a CXF client proxy so that WebClient.getConfig can reach its conduit.
        ClientConfiguration config = WebClient.getConfig(proxy);

        // A new TLSClientParameters object replaces any TLS settings the conduit had before.
        TLSClientParameters tlsParams = new TLSClientParameters();

        // Host names are checked by the KNIME server verifier rather than the default one.
        tlsParams.setHostnameVerifier(KNIMEServerHostnameVerifier.getInstance());

        config.getHttpConduit().setTlsClientParameters(tlsParams);

        // Enable redirect requests for the HTTP Conduit
        config.getHttpConduit().getClient().setAutoRedirect(true);

    }

    /**
     * Sets the read timeout on the jax-rs client on a proxy object.
     *
     * @param proxy A auto-generated Client interface.
     * @param timeOut read timeout
     */
    public static void setReadTimeoutOnClient(final Object proxy, final Duration timeOut) {
        final ClientConfiguration config = WebClient.getConfig(proxy);
        // The conduit's client policy is changed in place, then set back on the conduit.
        // setConnectionTimeoutOnClient follows the same pattern.
        final HTTPClientPolicy client = config.getHttpConduit().getClient();
        // Duration is converted to milliseconds. Example: Duration.ofSeconds(30) gives 30000.
        client.setReceiveTimeout(timeOut.toMillis());
        config.getHttpConduit().setClient(client);
    }

    /**
     * Sets the connect timeout on the jax-rs client on a proxy object.
     *
     * @param proxy A auto-generated Client interface.
     * @param timeOut connection timeout
     */
    public static void setConnectionTimeoutOnClient(final Object proxy, final Duration timeOut) {
        final ClientConfiguration config = WebClient.getConfig(proxy);
        final HTTPClientPolicy client = config.getHttpConduit().getClient();
        client.setConnectionTimeout(timeOut.toMillis());
        config.getHttpConduit().setClient(client);
    }


    /**
     * Configures the hostname verification on an HTTPS connection.
     *
     * @param urlConn HttpsURLConnection
     */
    public static void configureSSLOnConnection(final HttpsURLConnection urlConn) {
        // Affects only this connection's host name check; other TLS settings of urlConn are left
        // as they are.
        urlConn.setHostnameVerifier(KNIMEServerHostnameVerifier.getInstance());
    }

}

/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.KNIMEServerHostnameVerifier): only the members this project calls.
 */
package org.knime.core.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier for connections to the server; it checks host names as the JDK's default verifier does.
 */
public final class KNIMEServerHostnameVerifier implements HostnameVerifier {

    private static final KNIMEServerHostnameVerifier INSTANCE = new KNIMEServerHostnameVerifier();

    private KNIMEServerHostnameVerifier() {
    }

    /**
     * @return the shared instance
     */
    public static KNIMEServerHostnameVerifier getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}

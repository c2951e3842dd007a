package com.talbetia.enterprise.server.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The value of the header <code>X-KNIME-Client-Type</code> with which a client tells the server what it is.
 */
public final class ClientTypeHeader {

    private ClientTypeHeader() {
    }

    /**
     * Returns the client type; with a key, it is followed by a colon and the Base64 HMAC-SHA256 of the request path
     * under that key, which shows that the client holds the key.
     *
     * @param clientType the client type, e.g. <code>Explorer01</code>
     * @param path the path of the request from the REST root on, e.g. <code>/rest/v4/repository/</code>
     * @param key the client's key, or <code>null</code>
     * @return the header value
     */
    public static String getClientTypeHeader(final String clientType, final String path, final byte[] key) {
        if (key == null || key.length == 0) {
            return clientType;
        }
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return clientType + ":"
                + Base64.getEncoder().encodeToString(mac.doFinal(path.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

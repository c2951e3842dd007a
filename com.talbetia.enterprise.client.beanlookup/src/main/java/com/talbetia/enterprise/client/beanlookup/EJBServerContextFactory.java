package com.talbetia.enterprise.client.beanlookup;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.ServerContextFactory;

import java.net.URI;

/**
 * Creates {@link ServerContext}s for the addresses of the app server's naming service: <code>host[:port]</code> or
 * <code>http://host[:port]</code> without a path (port 0 or none: the default port).
 */
public class EJBServerContextFactory implements ServerContextFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractServerContext createServerContext(final String address, final String credential)
        throws Exception {
        final URI uri = parse(address);
        return ServerContext.getServerContext(uri.getHost(), uri.getPort(), credential);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsAddress(final String address) {
        try {
            final URI uri = parse(address);
            return (uri.getHost() != null) && ((uri.getPath() == null) || uri.getPath().isEmpty());
        } catch (IllegalArgumentException ex) { // NOSONAR not an address of this kind
            return false;
        }
    }

    private static URI parse(final String address) {
        return URI.create(address.startsWith("http://") ? address.substring("http:".length()) : "//" + address);
    }
}

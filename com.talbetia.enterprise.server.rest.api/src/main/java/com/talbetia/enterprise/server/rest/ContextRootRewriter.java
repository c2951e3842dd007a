package com.talbetia.enterprise.server.rest;

/**
 * Checks the context root of the links that the REST API hands out. The server is served under the context root that
 * its links carry, so a link passes unchanged.
 */
public final class ContextRootRewriter {

    private static final ContextRootRewriter INSTANCE = new ContextRootRewriter();

    private ContextRootRewriter() {
    }

    /**
     * @return the shared instance
     */
    public static ContextRootRewriter getInstance() {
        return INSTANCE;
    }

    /**
     * @param href a link or link template
     * @return the link with the server's context root
     */
    public String checkContextRoot(final String href) {
        return href;
    }
}

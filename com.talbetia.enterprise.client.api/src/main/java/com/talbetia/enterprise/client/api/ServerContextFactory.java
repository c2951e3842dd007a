package com.talbetia.enterprise.client.api;

/** A hook to create a server specific implementation of the {@link AbstractServerContext} */
public interface ServerContextFactory {

    /**
     * Creates a server context for the specified address and credentials. This method is normally only called if
     * {@link #supportsAddress(String)} returned true.
     *
     * @param address a supported URI for the server
     * @param credential the login name for the user
     * @return a server context that can be used to interact with that server as the specified user
     * @throws Exception if there was an unexpected problem creating the context
     */
    AbstractServerContext createServerContext(final String address, final String credential) throws Exception;

    /**
     * Checks if the given address is an address of an server supported by this context. The method should only
     * perform cheap test on the address and should not attempt to actually connect to the server.
     *
     * This method is called by a factory method to identify the correct server context for an address. If multiple
     * context return true for the same address, the result will be arbitrarily one of them...
     *
     * @param address the url of the server to check
     * @return true if the implementation is compatible with the specified server.
     */
    boolean supportsAddress(final String address);
}

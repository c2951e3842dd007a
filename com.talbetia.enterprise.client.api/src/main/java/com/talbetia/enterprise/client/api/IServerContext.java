package com.talbetia.enterprise.client.api;

/**
 * The context of the client that sent an API request.
 */
public interface IServerContext {

    /**
     * The type of a client that sent an API request.
     */
    enum ClientType {
        /**
         * Used for the older KNIME client. Deprecated, will be superseded by {@link ClientType#Explorer}.
         */
        @Deprecated
        Desktop,
        /**
         * Used by the WebPortal
         */
        Webportal,
        /**
         * Used by the WebServices API.
         */
        Webservice,
        /**
         * Used by the repository browser in the KNIME client.
         */
        Explorer,
        /**
         * Used by the workflow implementor to access the KNIME server.
         */
        Workflow,
        /**
         * Used by the web interface for the administration.
         */
        AdminConsole,
        /**
         * Only intended for testing purposes of sub systems of the server that are not directly controlled by the
         * client.
         */
        Testing,
        /**
         * Used by the client implementation for the communication between a KNIME Executor as client and the KNIME
         * server as API.
         */
        Executor
    }

    /**
     * @return the server features
     */
    public ServerFeatures getServerFeatures();

    /**
     * @return the local IP Address or <code>null</code>
     */
    public String getLocalIPAddress();

    /**
     * @return the ClientType.
     */
    public ClientType getClientType();
}

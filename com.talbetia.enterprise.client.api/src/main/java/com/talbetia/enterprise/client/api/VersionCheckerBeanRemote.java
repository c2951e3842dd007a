package com.talbetia.enterprise.client.api;

import javax.ejb.Remote;

/**
 * Remote interface to interact with the server.
 */
@Remote
public interface VersionCheckerBeanRemote {

    /**
     * Should return the version of the server interface.
     * @return Version of server interface
     */
    String getVersion();

    /**
     * Should return <code>true</code> if it supports the given client version otherwise <code>false</code>.
     * @param clientVersionStr Version of the client interface
     * @return <code>true</code> if the server supports the passed in client version otherwise <code>false</code>.
     */
    boolean supportsVersion(String clientVersionStr);

    /**
     * Should return Welcome Response Object.
     * @param request Welcome Request Object
     * @return Welcome Response Object
     */
    IWelcomeResponse welcomeLicenseCheck(final WelcomeRequest request);

    /**
     * Should return Goodbye Response Object.
     * @param request Goodbye Request Object
     * @return Goodbye Response Object
     */
    IGoodbyeResponse goodBye(GoodbyeRequest request);

    /**
     * Should return information about the server, including supported features, see {@link ServerFeatures} for more
     * information.
     * @return server features
     */
    ServerFeaturesResponse getServerFeatures();

    /**
     * Should return mount point response (mount point id, isDefault and path) for the provided mount point request.
     * @param request contains mount point path
     * <br><i>Example:</i><br>
     * "knime://knime.mountpoint/mount/point/path-to-workflow"
     * @return mount point response (mount point id, isDefault and path)
     */
    IMountPointResponse getDefaultMountPointID(MountPointRequest request);

    /**
     * @return the base path of the REST url, <code>null</code> by default
     */
    default String getRESTPath() {
        // Implementations that offer REST override this. Null, the default, means no REST base
        // path is given, so callers must handle null before building any address from the result.
        // The value is not tied to the supportsREST check in ServerFeatures by this default.
        return null;
    }

}

/*
 * Answers clients' questions about the server's version and features, and admits clients to a
 * session. supportsVersion accepts a client version between VERSION_37 and the server's own
 * version, with both ends included. welcomeLicenseCheck calls it first, then checks the server
 * licence, and only then records the login. getServerFeatures and getDefaultMountPointID fill
 * their responses from the version constant, fixed flags and the inherited m_config.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.GoodbyeRequest;
import com.talbetia.enterprise.client.api.IGoodbyeResponse;
import com.talbetia.enterprise.client.api.IMountPointResponse;
import com.talbetia.enterprise.client.api.IWelcomeResponse;
import com.talbetia.enterprise.client.api.MountPointRequest;
import com.talbetia.enterprise.client.api.MountPointResponse;
import com.talbetia.enterprise.client.api.ServerFeaturesResponse;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WelcomeRequest;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.LoginManager.AccountType;
import com.talbetia.enterprise.server.application.LoginManager;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.licenses.LicenseFeatures;

import org.knime.core.util.Version;

/**
 * Tells the server's version and features, and welcomes clients whose version it supports if its licence allows.
 */
public class VersionCheckerBean extends AbstractBean implements VersionCheckerBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        // supportsVersion and getServerFeatures both parse this constant as a Version, so it has
        // to be a valid version string.
        return KnimeServerConstants.KNIME_SERVER_VERSION;
    }

    /**
     * Clients from 3.7 on (which ask for the welcome) up to the server's version are supported.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean supportsVersion(final String clientVersionStr) {
        try {
            // A string that is not a version throws IllegalArgumentException, which the catch
            // below turns into false.
            final Version client = new Version(clientVersionStr);
            // Both bounds are inclusive. A client exactly at VERSION_37 or at the server's version
            // passes. A client newer than the server, such as 4.3 against a 4.2 server, fails the
            // second test.
            return client.isSameOrNewer(KnimeServerConstants.VERSION_37)
                && new Version(getVersion()).isSameOrNewer(client);
        } catch (IllegalArgumentException ex) { // NOSONAR no version at all
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWelcomeResponse welcomeLicenseCheck(final WelcomeRequest request) {
        // The success flag is set only on the last path, so each early return sends back just an
        // explanatory message.
        final SimpleCommandResponse response = new SimpleCommandResponse(request.getClientProtocolVersion(), "welcome");
        // The user name is used only for the welcome message and the login record once both checks
        // pass.
        final String user = rights().getUsername();
        // The version is checked before the licence, so an unsupported client gets the version
        // message even when the licence is also invalid.
        if (!supportsVersion(request.getClientVerString())) {
            response.setServerMessage(new Server2Message("Client version " + request.getClientVerString()
                + " is not supported by the server (" + getVersion() + ")."));
            return response;
        }
        // A null result means the Server feature is licensed; otherwise the returned text explains
        // the problem and is passed on to the client.
        final String licenseProblem = ApplicationContext.getDefault().getService(ServerLicenseHandler.class)
            .checkLicense(LicenseFeatures.Server);
        if (licenseProblem != null) {
            response.setServerMessage(new Server2Message("The server has no valid license: " + licenseProblem));
            return response;
        }
        // The login is recorded as a User account, and only after both the version and the licence
        // checks have passed.
        ApplicationContext.getDefault().getService(LoginManager.class).userLoggedIn(AccountType.User, user);
        response.setSuccess(true);
        response.setServerMessage(new Server2Message("Welcome, " + user + "."));
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IGoodbyeResponse goodBye(final GoodbyeRequest request) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerFeaturesResponse getServerFeatures() {
        // There is no request here to take a client protocol version from, so the response is
        // built with 0.
        final ServerFeaturesResponse features = new ServerFeaturesResponse(0);
        // Unlike supportsVersion, this call does not catch the IllegalArgumentException that an
        // unparseable server version would throw.
        features.serverVersion(new Version(getVersion()));
        // These capability flags are fixed to true, whatever the licence or the configuration
        // says.
        features.canHostDataFiles(true);
        features.canProvideJobInfo(true);
        features.supportsPermissionInheritance(true);
        features.supportsTrashBin(true);
        features.supportsDefaultMountIDs(true);
        features.supportsSnapshots(true);
        features.supportsAdvancedScheduling(true);
        return features;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMountPointResponse getDefaultMountPointID(final MountPointRequest request) {
        final MountPointResponse response = new MountPointResponse(request.getClientProtocolVersion());
        response.setDefaultMountPointID(m_config.getDefaultMountId());
        // Success is set without inspecting the mount id that was read.
        response.setSuccess(true);
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRESTPath() {
        // For example, the context path "/knime" gives "/knime/rest". No slash is added or
        // removed, so a context path ending in "/" would produce a double slash.
        return m_config.getContextPath() + "/rest";
    }
}

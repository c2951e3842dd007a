package com.talbetia.enterprise.server.beans;

import com.sun.enterprise.naming.RemoteBeanListener;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.server.config.ServerConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * The beans of the remote API by their interface names, served by the app server's listener.
 */
public final class RemoteBeans {

    private static final Map<String, Supplier<Object>> BEANS = Map.of(
        VersionCheckerBeanRemote.class.getName(), VersionCheckerBean::new,
        Server2RepositoryBeanRemote.class.getName(), Server2RepositoryBean::new,
        ServerPermissionsRemote.class.getName(), ServerPermissionsBean::new,
        TrashBeanRemote.class.getName(), TrashBean::new,
        VersioningBeanRemote.class.getName(), VersioningBean::new,
        WorkflowDownloadBeanRemote.class.getName(), WorkflowDownloadBean::new,
        Server2WorkflowUploadBeanRemote.class.getName(), Server2WorkflowUploadBean::new,
        FileDownloadBeanRemote.class.getName(), FileDownloadBean::new,
        FileUploadBeanRemote.class.getName(), FileUploadBean::new);

    private RemoteBeans() {
    }

    /**
     * Starts the listener of the remote API: on the port <code>server.orb_port</code> of the address
     * <code>server.orb_address</code> (the loopback address if empty).
     *
     * @param config the settings
     * @param users checks a user's password: the user's principal, <code>null</code> if the password is wrong
     * @return the listener
     * @throws IOException if the port cannot be opened
     */
    public static RemoteBeanListener start(final ServerConfig config, final BiFunction<String, String, Principal> users)
        throws IOException {
        final String address = config.get("server.orb_address");
        return new RemoteBeanListener(address.isEmpty() ? InetAddress.getLoopbackAddress()
            : InetAddress.getByName(address), Integer.parseInt(config.get("server.orb_port")), users,
            name -> BEANS.containsKey(name) ? BEANS.get(name).get() : null);
    }
}

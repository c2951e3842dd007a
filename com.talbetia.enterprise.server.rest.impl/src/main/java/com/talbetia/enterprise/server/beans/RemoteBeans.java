/*
 * Maps the class name of each remote interface to a constructor of its bean and starts the app
 * server's listener with that lookup. The listener gets the bind address, the port and the
 * password check for callers. It resolves a requested interface name to a fresh bean instance, or
 * to null for names not in the map.
 */
package com.talbetia.enterprise.server.beans;

import com.sun.enterprise.naming.RemoteBeanListener;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.webservice.GenericWorkflowWebServiceBeanRemote;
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

    /**
     * Map.ofEntries builds an unmodifiable map and throws on duplicate keys when the class loads,
     * so each interface has one bean. Each value is a constructor reference, so every lookup
     * builds a new instance and no bean state is shared between clients.
     */
    private static final Map<String, Supplier<Object>> BEANS = Map.ofEntries(
        Map.entry(VersionCheckerBeanRemote.class.getName(), VersionCheckerBean::new),
        Map.entry(Server2RepositoryBeanRemote.class.getName(), Server2RepositoryBean::new),
        Map.entry(ServerPermissionsRemote.class.getName(), ServerPermissionsBean::new),
        Map.entry(TrashBeanRemote.class.getName(), TrashBean::new),
        Map.entry(VersioningBeanRemote.class.getName(), VersioningBean::new),
        Map.entry(WorkflowDownloadBeanRemote.class.getName(), WorkflowDownloadBean::new),
        Map.entry(Server2WorkflowUploadBeanRemote.class.getName(), Server2WorkflowUploadBean::new),
        Map.entry(FileDownloadBeanRemote.class.getName(), FileDownloadBean::new),
        Map.entry(FileUploadBeanRemote.class.getName(), FileUploadBean::new),
        Map.entry(ExecutorBeanRemote.class.getName(), ExecutorBean::new),
        Map.entry(SchedulerBeanRemote.class.getName(), SchedulerBean::new),
        Map.entry(WorkflowPoolManagerBeanRemote.class.getName(), WorkflowPoolManagerBean::new),
        Map.entry(ServerControllerTestBeanRemote.class.getName(), ServerControllerTestBean::new),
        Map.entry(GenericWorkflowWebServiceBeanRemote.class.getName(), GenericWorkflowWebServiceBean::new));

    /**
     * Only static members; the class is never instantiated.
     */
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
        // Both settings are read as strings. An empty address binds the loopback address only. An
        // unknown host name throws UnknownHostException, an IOException. A non-numeric port makes
        // parseInt throw NumberFormatException.
        final String address = config.get("server.orb_address");
        // An interface name not in the map gives null rather than a bean.
        return new RemoteBeanListener(address.isEmpty() ? InetAddress.getLoopbackAddress()
            : InetAddress.getByName(address), Integer.parseInt(config.get("server.orb_port")), users,
            name -> BEANS.containsKey(name) ? BEANS.get(name).get() : null);
    }
}

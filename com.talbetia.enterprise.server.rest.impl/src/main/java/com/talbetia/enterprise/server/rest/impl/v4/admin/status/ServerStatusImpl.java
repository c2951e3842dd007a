/*
 * Reports server status to administrators: host name, server version, JVM uptime, the
 * configuration map and the RMI manager's string form, together with a self link.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.status;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.status.ServerStatus;
import com.talbetia.enterprise.server.rest.api.v4.admin.status.ent.StatusInfo;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.PermissionException;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.ws.rs.core.Response;

/** @see ServerStatus */
public class ServerStatusImpl extends AbstractAdminRESTService implements ServerStatus {

    @Override
    public Response getServerStatusAsMason() throws PermissionException {
        checkUserRights();
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the local host name cannot be resolved, the report still succeeds with "unknown"
            // as the name.
            hostname =  "unknown";
        }
        // Uptime is how long this JVM has been running, in milliseconds, not the machine's uptime.
        long upTime = ManagementFactory.getRuntimeMXBean().getUptime();

        // Executor details are whatever the RMI manager's toString produces.
        StatusInfo serverInfo = StatusInfo.builder().name(hostname).version(Util.KNIME_SERVER_VERSION.toString()).
            uptime(upTime).configInfo(m_serverConfig.getConfigMap()).executorsInfo(m_rmiManager.toString()).
            addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).
            addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()).
            build();

        return createResponse(serverInfo);
    }
}

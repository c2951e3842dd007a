package com.talbetia.enterprise.server.rest.impl.v4.schedule;

import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.schedule.Permissions;
import com.talbetia.enterprise.server.rest.impl.v4.repository.permissions.PermissionsImpl;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.core.Response;

/**
 * Implementation of {@link Permissions}: a scheduled job is an item of the repository below its workflow, whose
 * permissions (its <code>.&lt;id&gt;.item</code> file) are read and changed as those of any repository item (reading
 * needs the read right on the workflow, changing is for the scheduled job's owner and administrators).
 */
public class ScheduledJobPermissionsImpl extends AbstractScheduledJobService implements Permissions {

    /** {@inheritDoc} */
    @Override
    public Response getPermissionsAsMason(final UUID uuid) throws PermissionException {
        return new PermissionsImpl(this).getPermissionsAsMason(findPath(uuid));
    }

    /** {@inheritDoc} The owner stays. */
    @Override
    public Response setPermissions(final UUID uuid, final RepositoryItemPermissions permissions)
        throws PermissionException, IOException {
        return new PermissionsImpl(this).setPermissions(findPath(uuid), false, false, permissions);
    }

    private String findPath(final UUID uuid) {
        return m_scheduleManager.findScheduledJob(uuid.toString())
            .orElseThrow(() -> new NoSuchElementException("No schedule found with ID: " + uuid)).getFullPath();
    }
}

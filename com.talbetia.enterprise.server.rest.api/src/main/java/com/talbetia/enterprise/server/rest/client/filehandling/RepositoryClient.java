package com.talbetia.enterprise.server.rest.client.filehandling;

import static com.talbetia.enterprise.server.rest.AutocloseableResponse.acr;

import com.talbetia.enterprise.server.rest.AutocloseableResponse;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.NoSuchElementException;

import javax.ws.rs.NotFoundException;

/**
 * Reads items of the server's repository and makes workflow groups, signed in with BASIC.
 */
public class RepositoryClient extends AbstractClient {

    private final Repository m_repository;

    /**
     * @param restAddress the address of the REST API
     * @param user the user
     * @param password the user's password
     * @param timeout connection and read timeout in milliseconds
     */
    public RepositoryClient(final URI restAddress, final String user, final String password, final int timeout) {
        super(restAddress);
        m_repository = createProxy(Repository.class, m_restAddress, user, password, null, Duration.ofMillis(timeout));
    }

    /**
     * @param path the path of the item in the repository
     * @return the item (a group with its children)
     * @throws NoSuchElementException if there is no item at the path
     * @throws PermissionException declared by the endpoint; other refusals arrive as
     *             {@link javax.ws.rs.WebApplicationException}s
     */
    public RepositoryItem getRepositoryItem(final String path) throws PermissionException {
        try (AutocloseableResponse res = acr(m_repository.getRepositoryItemAsMason(path, false, 1, null))) {
            return res.readEntity(RepositoryItem.class);
        } catch (NotFoundException ex) {
            throw new NoSuchElementException("There is no item at '" + path + "' in the repository");
        }
    }

    /**
     * Makes a workflow group, with the groups above it that are missing.
     *
     * @param path the path of the group in the repository
     * @throws PermissionException declared by the endpoint, see {@link #getRepositoryItem(String)}
     * @throws IOException declared by the endpoint
     * @throws IllegalRequestException declared by the endpoint
     */
    public void createGroup(final String path) throws PermissionException, IOException, IllegalRequestException {
        acr(m_repository.createGroup(path)).close();
    }
}

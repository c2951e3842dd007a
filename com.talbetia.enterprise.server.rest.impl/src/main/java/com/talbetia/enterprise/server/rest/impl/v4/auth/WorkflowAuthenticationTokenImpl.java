/*
 * Creates, renames, lists and deletes workflow authentication tokens kept by the JDBC user
 * manager. Creating checks that the path names a workflow the caller may execute, then stores a
 * signed token whose JWT id equals the token's id. Renaming and deleting first go through
 * findChangeableToken, which limits them to the owner or an administrator. Listing is limited to
 * the caller's own tokens unless an administrator asks for all. SQL failures from changes are
 * wrapped by failure(), which the mapper answers with 409, while a missing token or workflow
 * becomes 404.
 */
package com.talbetia.enterprise.server.rest.impl.v4.auth;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.admin.JdbcUserManager;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.v4.auth.WorkflowAuthenticationToken;
import com.talbetia.enterprise.server.rest.api.v4.auth.ent.WorkflowToken;
import com.talbetia.enterprise.server.rest.api.v4.auth.ent.WorkflowTokenList;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowAutenticationTokenException;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * REST-API for workflow authentication tokens: tokens signed like those of {@link JwtImpl}, without expiration, that
 * sign their user in for the execution of one workflow while the users database holds them.
 */
public class WorkflowAuthenticationTokenImpl extends AbstractRESTService implements WorkflowAuthenticationToken {

    /**
     * Looked up once per instance from the application context when the resource object is
     * created.
     */
    private final JdbcUserManager m_tokens = ApplicationContext.getDefault().getService(JdbcUserManager.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Response createWorkflowAuthenticationToken(final String workflowPath, final String tokenName,
        final String usageType) throws PermissionException, WorkflowAutenticationTokenException {
        final String path;
        // The read view is closed before the token is built and stored, so no repository lock is
        // held during the database write.
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem item = view.find(workflowPath);
            // instanceof is false both for a null result and for items that are not workflows, so
            // both answer 404.
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new NoSuchElementException("Workflow '" + workflowPath + "' does not exist");
            }
            // Execute permission is required, so a user cannot create a token for a workflow they
            // could not run.
            if (!m_userRightsManager.getUserPermission(item, true).can(Right.EXECUTE)) {
                throw new PermissionException(
                    "User '" + m_userRightsManager.getUsername() + "' may not execute '" + workflowPath + "'");
            }
            // The stored path is the item's full path as the repository gives it, not the text the
            // client sent.
            path = item.getFullPath();
        }
        // The same random UUID is the JWT id and the stored token id, so a presented token can be
        // matched to its database row.
        final UUID id = UUID.randomUUID();
        // The owner is always the caller and the creation time comes from the server clock; the
        // usage type is stored as the client sent it.
        final WorkflowToken token = WorkflowToken.builder().tokenName(tokenName)
            .token(getAuthTokenBuilder().setId(id.toString()).compact()).user(m_userRightsManager.getUsername())
            .workflow(path).created(new Timestamp(System.currentTimeMillis())).tokenId(id).usageType(usageType)
            .build();
        try {
            m_tokens.addWorkflowToken(token);
        } catch (SQLException ex) {
            // A unique-constraint violation is reported as a duplicate name; other SQL errors keep
            // their own message.
            throw failure("Token '" + tokenName + "' could not be created", ex);
        }
        return Response.ok(token).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response renameWorkflowAuthenticationToken(final String tokenId, final String newTokenName)
        throws PermissionException, WorkflowAutenticationTokenException {
        try {
            m_tokens.renameWorkflowToken(findChangeableToken(tokenId), newTokenName);
        } catch (SQLException ex) {
            throw failure("Token '" + tokenId + "' could not be renamed", ex);
        }
        // Success answers 204 with no body, for rename and delete alike.
        return Response.noContent().build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getWorkflowAuthenticationTokens(final String workflowPath, final boolean listAll)
        throws PermissionException, SQLException {
        // Checked before any database access, so a non-admin asking for all tokens gets 403 even
        // if none exist.
        if (listAll && !m_userRightsManager.isAdmin()) {
            throw new PermissionException("Only administrators may list the tokens of all users");
        }
        // An empty path becomes null; otherwise exactly one leading slash is ensured, so "a/b" and
        // "/a/b" both become "/a/b".
        final String path = workflowPath.isEmpty() ? null : "/" + StringUtils.removeStart(workflowPath, "/");
        // listAll passes a null user, for administrators only; otherwise the query is restricted
        // to the caller's name.
        return Response.ok(WorkflowTokenList.builder().addWorkflowTokens(
            m_tokens.getWorkflowTokens(listAll ? null : m_userRightsManager.getUsername(), path)).build()).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response deleteWorkflowAuthenticationToken(final String tokenId)
        throws PermissionException, WorkflowAutenticationTokenException {
        try {
            m_tokens.deleteWorkflowToken(findChangeableToken(tokenId));
        } catch (SQLException ex) {
            throw failure("Token '" + tokenId + "' could not be deleted", ex);
        }
        return Response.noContent().build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getFeatures() {
        // The OPTIONS answer names each allowed method in its own Allow header.
        return Response.ok().header(HttpHeaders.ALLOW, HttpMethod.GET).header(HttpHeaders.ALLOW, HttpMethod.POST)
            .header(HttpHeaders.ALLOW, HttpMethod.PUT).header(HttpHeaders.ALLOW, HttpMethod.DELETE)
            .header(HttpHeaders.ALLOW, HttpMethod.OPTIONS).build();
    }

    /** Users may change their own tokens, administrators every token. */
    private UUID findChangeableToken(final String tokenId) throws SQLException, PermissionException {
        // A malformed id makes UUID.fromString throw IllegalArgumentException (400); a well-formed
        // id with no stored token gives 404.
        final WorkflowToken token = m_tokens.getWorkflowToken(UUID.fromString(tokenId))
            .orElseThrow(() -> new NoSuchElementException("Token '" + tokenId + "' does not exist"));
        // Administrators pass for every token; anyone else only for tokens stored under their own
        // user name.
        if (!m_userRightsManager.isAdmin() && !token.getUserName().equals(m_userRightsManager.getUsername())) {
            throw new PermissionException(
                "User '" + m_userRightsManager.getUsername() + "' may not change token '" + tokenId + "'");
        }
        // Returns the stored id, which is then passed to rename or delete.
        return token.getTokenId();
    }

    /**
     * Builds the exception rather than throwing it, so each caller writes "throw failure(...)" and
     * the compiler sees the branch end.
     */
    private static WorkflowAutenticationTokenException failure(final String message, final SQLException ex) {
        // Any integrity-constraint violation is read as a clash of token names for the same user,
        // when creating as well as when renaming.
        final boolean duplicate = ex instanceof SQLIntegrityConstraintViolationException;
        return new WorkflowAutenticationTokenException(
            message + ": " + (duplicate ? "the user has a token of that name" : ex.getMessage()), ex);
    }
}

package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.server.admin.JdbcUserManager;
import com.talbetia.enterprise.server.application.LoginManager.AccountType;

import java.io.IOException;
import java.security.Key;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/**
 * Signs users in with HTTP BASIC (checked by the realm) or with a token (<code>Authorization: Bearer</code>) that
 * this server signed. For every signed-in request it puts a token builder for the user into the request attribute
 * {@link #JWT_BUILDER_ATTRIBUTE}, which the REST services use to issue tokens. A workflow authentication token
 * signs its user in only for the execution of its workflow.
 */
public class ServerAuthenticator extends BasicAuthenticator {

    /** Request attribute that holds the token builder. */
    public static final String JWT_BUILDER_ATTRIBUTE = "com.talbetia.enterprise.server.JWTBuilder";

    private static final String BEARER = "Bearer ";

    private final Key m_key;

    private final LoginManager m_loginManager;

    /**
     * @param key the key with which the server signs its tokens
     * @param loginManager records the users who sign in
     */
    public ServerAuthenticator(final Key key, final LoginManager loginManager) {
        m_key = key;
        m_loginManager = loginManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean doAuthenticate(final Request request, final HttpServletResponse response) throws IOException {
        final String auth = request.getHeader("Authorization");
        final boolean ok;
        if ((auth != null) && auth.startsWith(BEARER)) {
            ok = authenticateToken(request, response, auth.substring(BEARER.length()).trim());
        } else {
            ok = super.doAuthenticate(request, response);
        }
        final Principal principal = request.getUserPrincipal();
        if (ok && (principal != null)) {
            m_loginManager.userLoggedIn(AccountType.User, principal.getName());
            request.setAttribute(JWT_BUILDER_ATTRIBUTE, tokenBuilder(principal.getName(), m_key));
        }
        return ok;
    }

    /**
     * @param user the signed-in user
     * @param key the key the server signs its tokens with
     * @return a builder of the user's tokens, issued now
     */
    public static JwtBuilder tokenBuilder(final String user, final Key key) {
        return Jwts.builder().setSubject(user).setIssuedAt(new Date()).signWith(SignatureAlgorithm.HS256, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPreemptiveAuthPossible(final Request request) {
        final String auth = request.getHeader("Authorization");
        return super.isPreemptiveAuthPossible(request) || ((auth != null) && auth.startsWith(BEARER));
    }

    private boolean authenticateToken(final Request request, final HttpServletResponse response, final String token)
        throws IOException {
        Principal principal = null;
        try {
            final Claims claims = Jwts.parser().setSigningKey(m_key).parseClaimsJws(token).getBody();
            if ((claims.getId() == null) || isWorkflowExecution(request, claims.getId())) {
                principal = ((JdbcUserRealm)context.getRealm()).getUserPrincipal(claims.getSubject());
            }
        } catch (JwtException | IllegalArgumentException | SQLException ex) {
            containerLog.debug("Rejected token: " + ex.getMessage());
        }
        if (principal == null) {
            response.setHeader("WWW-Authenticate", "Bearer realm=\"" + getRealmName(context) + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        register(request, response, principal, "BEARER", principal.getName(), null);
        return true;
    }

    /** A token with an id is a workflow authentication token, valid while the users database holds it. */
    private static boolean isWorkflowExecution(final Request request, final String tokenId) throws SQLException {
        final JdbcUserManager tokens = ApplicationContext.getDefault().getService(JdbcUserManager.class);
        return tokens.getWorkflowToken(UUID.fromString(tokenId))
            .filter(t -> ("/v4/repository" + t.getWorkflowPath() + ":execution").equals(request.getPathInfo()))
            .isPresent();
    }
}

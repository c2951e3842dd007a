/*
 * Deprecated session endpoint. deleteSession ends the servlet session and logs the user out, and
 * getJwtToken issues a token whose expiry is capped by the server's maximum JWT lifetime. The
 * request, configuration and token builder come from the per-request base service.
 */
package com.talbetia.enterprise.server.rest.impl.session;

import com.talbetia.enterprise.server.rest.api.session.Session;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import io.jsonwebtoken.JwtBuilder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/** REST API to handle session data.
 */
@Deprecated
public class SessionImpl extends AbstractRESTService implements Session {
    /** {@inheritDoc} */
    @Override
    public Response deleteSession() {
        // With false no new session is created, so a request without a session skips invalidation
        // and logout and still gets 200.
        final HttpSession session = m_servletRequest.getSession(false);
        if (session != null) {
            // Invalidation runs before logout, and errors from either are swallowed so the
            // response is always 200.
            try {
                session.invalidate();
                m_servletRequest.logout();
            } catch (ServletException | IllegalStateException ex) {
                // ignore - there was no valid session which is okay
            } catch (NullPointerException ex) {
                // NPEs are logged and otherwise ignored
                Logger.getLogger(getClass().getName()).log(Level.INFO,
                        "Caught NPE while destroying session", ex);
            }
        }

        return Response.ok().build();
    }

    /** {@inheritDoc} */
    @Override
    public Response getJwtToken(final String validUntil) {
        // The cap is now plus the configured lifetime in milliseconds; for example, 3600000 gives
        // now plus one hour.
        final LocalDateTime maxLifetime =
                LocalDateTime.now().plus(m_serverConfig.getMaxJWTLifetime(), ChronoUnit.MILLIS);
        LocalDateTime expiry = null;

        if (!StringUtils.isEmpty(validUntil)) {
            // validUntil must be an ISO local date-time without a zone, and a malformed value
            // makes parse throw.
            expiry = LocalDateTime.parse(validUntil);
            // The message states the cap in seconds; 3600000 ms is reported as 3600 seconds.
            if (expiry.isAfter(maxLifetime)) {
                throw new IllegalArgumentException("Requested lifetime is longer than maximum allowed lifetime of "
                        + m_serverConfig.getMaxJWTLifetime() / 1000 + " seconds (until " + maxLifetime + ")");
            }
        } else if (m_serverConfig.getMaxJWTLifetime() < Long.MAX_VALUE) {
            expiry = maxLifetime;
        }

        final JwtBuilder jwtBuilder = getAuthTokenBuilder();
        if (expiry != null) {
            // The local expiry is interpreted in the server's default time zone.
            jwtBuilder.setExpiration(Date.from(expiry.atZone(ZoneId.systemDefault()).toInstant()));
        }

        String jwt = jwtBuilder.compact();
        return Response.ok(jwt, "application/jwt").build();
    }
}

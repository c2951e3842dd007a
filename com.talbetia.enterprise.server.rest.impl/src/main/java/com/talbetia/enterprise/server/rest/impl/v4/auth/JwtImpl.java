/*
 * Returns a compact JWT from getAuthTokenBuilder whose expiry is capped by the configured maximum
 * lifetime in milliseconds. A requested expiry beyond that cap is rejected, and none requested
 * means the cap itself is used.
 */
package com.talbetia.enterprise.server.rest.impl.v4.auth;

import com.talbetia.enterprise.server.rest.api.v4.auth.Jwt;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import io.jsonwebtoken.JwtBuilder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * REST-API for JWT authentication
 */
public class JwtImpl extends AbstractRESTService implements Jwt {

    /**
     * Get -> Return JWT.
     *
     * @param validUntil - optional expiry date and time
     * @return JWT
     */
    @Override
    public Response getJwt(final String validUntil) {
        // The cap is now plus the configured milliseconds; for example 3600000 ms puts the limit
        // one hour from now.
        final LocalDateTime maxLifetime =
                LocalDateTime.now().plus(m_serverConfig.getMaxJWTLifetime(), ChronoUnit.MILLIS);
        LocalDateTime expiry = null;
        if (!StringUtils.isEmpty(validUntil)) {
            // validUntil must be an ISO-8601 local date-time without offset and is later read in
            // the server's default zone; a malformed value makes parse throw.
            expiry = LocalDateTime.parse(validUntil);
            if (expiry.isAfter(maxLifetime)) {
                throw new IllegalArgumentException("Requested lifetime is longer than maximum allowed lifetime of "
                        + m_serverConfig.getMaxJWTLifetime() / 1000 + " seconds (until " + maxLifetime + ")");
            }
        } else if (m_serverConfig.getMaxJWTLifetime() < Long.MAX_VALUE) {
            // With no requested time the cap is applied, unless the configured lifetime is
            // Long.MAX_VALUE, which leaves expiry null and the token without an expiration.
            expiry = maxLifetime;
        }
        final JwtBuilder jwtBuilder = getAuthTokenBuilder();
        if (expiry != null) {
            jwtBuilder.setExpiration(Date.from(expiry.atZone(ZoneId.systemDefault()).toInstant()));
        }
        final String jwt = jwtBuilder.compact();
        // The token is sent as the raw string with media type application/jwt.
        return Response.ok(jwt, "application/jwt").build();
    }
}

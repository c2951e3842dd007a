package com.talbetia.enterprise.server.rest.impl.v4.auth;

import com.talbetia.enterprise.server.rest.api.v4.auth.Session;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Implementation of the session REST-service
 */
public class SessionImpl extends AbstractRESTService implements Session {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response deleteSession() {
        // getSession(false) never creates a session. Without one there is nothing to end, and the
        // call still answers 200.
        final HttpSession session = m_servletRequest.getSession(false);
        if (session != null) {
            // The session is invalidated before logout.
            try {
                session.invalidate();
                m_servletRequest.logout();
            } catch (final ServletException | IllegalStateException ignore) {
                // no biggie
            } catch (final NullPointerException ex) {
                // A NullPointerException is only logged. Either way the response is 200.
                Logger.getLogger(getClass().getName()).log(Level.INFO, "Caught NPE while destroying session", ex);
            }
        }
        return Response.ok().build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getCookie() {
        final boolean sessionExists = m_servletRequest.getSession(false) != null;
        // An existing session means the cookie was already issued, so the answer is 204 with no
        // body.
        if (sessionExists) {
            // If already authenticated, doesn't resent the session cookie
            return Response.noContent().build();
        } else {
            // redirect to the same URI, this time with the session ID included as a matrix parameter.
            // This trick will force the servlet container to set up a new session and return the session id
            // in a Set-Cookie header (and additionally embedded in the URI). The id will be re-used in all
            // subsequent requests to authenticate the user.
            final HttpSession session = m_servletRequest.getSession(); // force session creation here
            // A 307 redirect keeps the request method. The session id travels both in the
            // Set-Cookie header and as a matrix parameter in the Location URI.
            return Response.status(Response.Status.TEMPORARY_REDIRECT).header(HttpHeaders.LOCATION,
                                                                    m_uriInfo.getAbsolutePathBuilder()
                                                                        .matrixParam("jsessionid", session.getId())
                                                                        .build())
                .build();
        }
    }
}

package com.talbetia.enterprise.server.rest;

import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import org.apache.cxf.jaxrs.utils.ExceptionUtils;

/**
 * A response of a REST client that is closed at the end of a try-with-resources block.
 */
public final class AutocloseableResponse implements AutoCloseable {

    private final Response m_response;

    private AutocloseableResponse(final Response response) {
        m_response = response;
    }

    /**
     * Wraps a response; one that is no success is closed and thrown as the {@link WebApplicationException} of its
     * status (e.g. <code>NotFoundException</code> for 404).
     *
     * @param response a response
     * @return the wrapped response
     */
    public static AutocloseableResponse acr(final Response response) {
        if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
            final WebApplicationException ex = ExceptionUtils.toWebApplicationException(response);
            response.close();
            throw ex;
        }
        return new AutocloseableResponse(response);
    }

    /**
     * @param type the type of the entity
     * @param <T> the type of the entity
     * @return the entity, see {@link Response#readEntity(Class)}
     */
    public <T> T readEntity(final Class<T> type) {
        return m_response.readEntity(type);
    }

    /**
     * @param type the type of the entity
     * @param <T> the type of the entity
     * @return the entity, see {@link Response#readEntity(GenericType)}
     */
    public <T> T readEntity(final GenericType<T> type) {
        return m_response.readEntity(type);
    }

    /**
     * @return the entity, see {@link Response#getEntity()}
     */
    public Object getEntity() {
        return m_response.getEntity();
    }

    /**
     * @param name a header name
     * @return the header's value, see {@link Response#getHeaderString(String)}
     */
    public String getHeaderString(final String name) {
        return m_response.getHeaderString(name);
    }

    /**
     * @return the response's cookies by name
     */
    public Map<String, NewCookie> getCookies() {
        return m_response.getCookies();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        m_response.close();
    }
}

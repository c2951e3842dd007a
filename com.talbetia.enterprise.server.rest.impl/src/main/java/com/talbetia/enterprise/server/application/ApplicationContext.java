package com.talbetia.enterprise.server.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the server's services. The server's start registers them; the REST services look them up by type.
 */
public final class ApplicationContext {

    private static final ApplicationContext DEFAULT = new ApplicationContext();

    private final Map<Class<?>, Object> m_services = new ConcurrentHashMap<>();

    private ApplicationContext() {
    }

    /**
     * @return the server's application context
     */
    public static ApplicationContext getDefault() {
        return DEFAULT;
    }

    /**
     * Registers a service, replacing one registered before under the same type.
     *
     * @param <T> the service type
     * @param type the type under which the service is handed out
     * @param service the service
     */
    public <T> void registerService(final Class<T> type, final T service) {
        m_services.put(type, service);
    }

    /**
     * Removes all services, e.g. when the server stops.
     */
    public void clear() {
        m_services.clear();
    }

    /**
     * @param <T> the service type
     * @param type the type of the service
     * @return the service registered under the type
     * @throws NoSuchServiceException if no service is registered under the type
     */
    public <T> T getService(final Class<T> type) {
        final Object service = m_services.get(type);
        if (service == null) {
            throw new NoSuchServiceException("No service of type " + type.getName() + " is available");
        }
        return type.cast(service);
    }

    /**
     * Thrown when a requested service is not registered.
     */
    public static class NoSuchServiceException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message the detail message
         */
        public NoSuchServiceException(final String message) {
            super(message);
        }
    }
}

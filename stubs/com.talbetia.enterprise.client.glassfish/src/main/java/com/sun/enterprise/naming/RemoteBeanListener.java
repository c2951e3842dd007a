/*
 * Stand-in for the app server's remote bean endpoint (its ORB listener), the server side of SerialInitContextFactory:
 * it checks the credentials of each call against the server's users, runs the bean method as that user and sends the
 * result back. Not a class of the app server; the server starts it with its other services.
 */
package com.sun.enterprise.naming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;

/**
 * Answers the remote bean calls of clients. A bean class annotated {@link Stateful} gets an instance per client-side
 * bean, kept until a method annotated {@link Remove} returns; any other bean is shared. Exceptions that the interface
 * method declares reach the client as they are, all others wrapped in an {@link EJBException}.
 */
public final class RemoteBeanListener implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(RemoteBeanListener.class.getName());

    private static final List<Class<?>> PRIMITIVES = List.of(boolean.class, byte.class, char.class, short.class,
        int.class, long.class, float.class, double.class);

    private static final ThreadLocal<Principal> CALLER = new ThreadLocal<>();

    private static final ThreadLocal<String> PASSWORD = new ThreadLocal<>();

    private final ServerSocket m_socket;

    private final BiFunction<String, String, Principal> m_users;

    private final Function<String, Object> m_beans;

    private final Map<String, Object> m_instances = new ConcurrentHashMap<>();

    private final ExecutorService m_workers = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Remote bean call");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts listening.
     *
     * @param address the address to listen on
     * @param port the port (0: a free one)
     * @param users checks a user's password: the user's principal, <code>null</code> if the password is wrong
     * @param beans creates a bean for a remote interface name, <code>null</code> if there is none
     * @throws IOException if the port cannot be opened
     */
    public RemoteBeanListener(final InetAddress address, final int port,
        final BiFunction<String, String, Principal> users, final Function<String, Object> beans) throws IOException {
        m_socket = new ServerSocket(port, 50, address);
        m_users = users;
        m_beans = beans;
        final Thread acceptor = new Thread(this::accept, "Remote bean listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * @return the user of the call that the current thread runs
     */
    public static Principal getCallerPrincipal() {
        return CALLER.get();
    }

    /**
     * @return the password of the call that the current thread runs
     */
    public static String getCallerPassword() {
        return PASSWORD.get();
    }

    /**
     * @return the port the listener listens on
     */
    public int getPort() {
        return m_socket.getLocalPort();
    }

    private void accept() {
        while (!m_socket.isClosed()) {
            try {
                final Socket s = m_socket.accept();
                m_workers.execute(() -> answer(s));
            } catch (IOException ex) {
                if (!m_socket.isClosed()) {
                    LOGGER.log(Level.WARNING, "Remote bean listener: " + ex.getMessage(), ex);
                }
            }
        }
    }

    private void answer(final Socket socket) {
        try (socket) {
            final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Object result;
            boolean thrown = true;
            try {
                final String[] credentials = (String[])in.readObject();
                final String session = in.readUTF();
                final String type = in.readUTF();
                final String name = in.readUTF();
                final String[] paramTypes = (String[])in.readObject();
                final Object[] args = (Object[])in.readObject();
                result = call(credentials, session, type, name, paramTypes, args);
                thrown = false;
            } catch (InvocationTargetException ex) {
                result = ex.getTargetException();
            } catch (ClassNotFoundException | java.io.ObjectStreamException ex) {
                result = new EJBException(new MARSHAL(ex.toString()));
            } catch (Exception ex) { // NOSONAR every failure goes back to the client
                result = ex instanceof EJBException ? ex : new EJBException(ex);
            }
            byte[] reply;
            try {
                reply = serialize(thrown, result);
            } catch (NotSerializableException ex) {
                reply = serialize(true, new EJBException(new MARSHAL(ex.toString())));
            }
            socket.getOutputStream().write(reply);
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Remote bean call failed: " + ex.getMessage(), ex);
        }
    }

    private static byte[] serialize(final boolean thrown, final Object result) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeBoolean(thrown);
            out.writeObject(result);
        }
        return bytes.toByteArray();
    }

    private Object call(final String[] credentials, final String session, final String type, final String name,
        final String[] paramTypes, final Object[] args) throws Exception {
        final Principal user = credentials == null ? null : m_users.apply(credentials[0], credentials[1]);
        if (user == null) {
            throw new EJBException(new NO_PERMISSION("Authentication failed for user '"
                + (credentials == null ? "" : credentials[0]) + "'"));
        }
        final Class<?>[] params = new Class<?>[paramTypes.length];
        for (int i = 0; i < params.length; i++) {
            final String p = paramTypes[i];
            params[i] = PRIMITIVES.stream().filter(c -> c.getName().equals(p)).findFirst().orElse(null);
            if (params[i] == null) {
                params[i] = Class.forName(p);
            }
        }
        final Method method = Class.forName(type).getMethod(name, params);
        final Object bean = bean(session, type);
        CALLER.set(user);
        PASSWORD.set(credentials[1]);
        try {
            final Object result = method.invoke(bean, args);
            if (bean.getClass().getMethod(name, params).isAnnotationPresent(Remove.class)) {
                m_instances.remove(session);
            }
            return result;
        } catch (InvocationTargetException ex) {
            final Throwable t = ex.getTargetException();
            if (!(t instanceof RuntimeException) && !(t instanceof Error)) {
                throw ex;
            }
            LOGGER.log(Level.FINE, "Bean method " + type + "." + name + " failed: " + t.getMessage(), t);
            throw t instanceof EJBException ? (EJBException)t
                : new EJBException(t instanceof Exception ? (Exception)t : new Exception(t));
        } finally {
            CALLER.remove();
            PASSWORD.remove();
        }
    }

    private Object bean(final String session, final String type) throws javax.naming.NameNotFoundException {
        Object bean = m_instances.get(session);
        if (bean == null) {
            bean = m_instances.get(type);
        }
        if (bean == null) {
            bean = m_beans.apply(type);
            if (bean == null) {
                throw new javax.naming.NameNotFoundException("No bean for '" + type + "'");
            }
            m_instances.put(bean.getClass().isAnnotationPresent(Stateful.class) ? session : type, bean);
        }
        return bean;
    }

    /**
     * Stops listening.
     *
     * @throws IOException if the port cannot be closed
     */
    @Override
    public void close() throws IOException {
        m_socket.close();
        m_workers.shutdownNow();
    }
}

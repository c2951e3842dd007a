/*
 * Stand-in for the app server client's naming factory of the same name (com.sun.enterprise.naming
 * .SerialInitContextFactory): its context looks remote beans up by their interface name. A bean is a proxy that sends
 * each call, with the credentials of ProgrammaticLogin, by Java serialization over a socket to the host and port of
 * the ORB properties, where RemoteBeanListener answers it.
 */
package com.sun.enterprise.naming;

import com.sun.appserv.security.ProgrammaticLogin;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.omg.CORBA.MARSHAL;

/**
 * Creates the naming context of a remote app server.
 */
public class SerialInitContextFactory implements InitialContextFactory {

    /** Default port of the app server's naming service. */
    public static final int DEFAULT_PORT = 3700;

    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * {@inheritDoc}
     */
    @Override
    public Context getInitialContext(final Hashtable<?, ?> environment) throws NamingException {
        final String host = (String)environment.get("org.omg.CORBA.ORBInitialHost");
        final Object port = environment.get("org.omg.CORBA.ORBInitialPort");
        final InetSocketAddress address = new InetSocketAddress(host == null ? "localhost" : host,
            port == null ? DEFAULT_PORT : Integer.parseInt(port.toString()));
        return new InitialContext(true) {
            @Override
            public Object lookup(final String name) throws NamingException {
                final Class<?> type;
                try {
                    type = Class.forName(name, false, SerialInitContextFactory.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    throw new NameNotFoundException("No remote interface '" + name + "'");
                }
                return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    new BeanHandler(address, type, UUID.randomUUID().toString()));
            }
        };
    }

    /** Sends the calls of one bean to the server; the server keeps a stateful bean per handler. */
    private static final class BeanHandler implements InvocationHandler {

        private final InetSocketAddress m_address;

        private final Class<?> m_type;

        private final String m_session;

        BeanHandler(final InetSocketAddress address, final Class<?> type, final String session) {
            m_address = address;
            m_type = type;
            m_session = session;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return m_session.hashCode();
                    default:
                        return m_type.getName() + "@" + m_address + "/" + m_session;
                }
            }
            final String[] credentials = ProgrammaticLogin.getCredentials();
            try (Socket socket = new Socket()) {
                socket.connect(m_address, CONNECT_TIMEOUT);
                final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(credentials);
                out.writeUTF(m_session);
                out.writeUTF(m_type.getName());
                out.writeUTF(method.getName());
                out.writeObject(Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new));
                out.writeObject(args);
                out.flush();
                final ObjectInputStream in = new TypeInputStream(socket.getInputStream(), m_type.getClassLoader());
                final boolean thrown = in.readBoolean();
                final Object result = in.readObject();
                if (thrown) {
                    throw (Throwable)result;
                }
                return result;
            } catch (ClassNotFoundException | java.io.ObjectStreamException ex) {
                throw new EJBException(new MARSHAL(ex.toString()));
            } catch (IOException ex) {
                throw new EJBException(new RemoteException("Call to " + m_address + " failed", ex));
            }
        }
    }

    /** Reads the classes of the remote interface's module first. */
    static final class TypeInputStream extends ObjectInputStream {

        private final ClassLoader m_loader;

        TypeInputStream(final InputStream in, final ClassLoader loader) throws IOException {
            super(in);
            m_loader = loader;
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, m_loader);
            } catch (ClassNotFoundException ex) { // NOSONAR the stream's own classes are looked up next
                return super.resolveClass(desc);
            }
        }
    }
}

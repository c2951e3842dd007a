package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.utility.ExecutorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ejb.EJBException;
import javax.ws.rs.core.Cookie;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.knime.core.node.NodeLogger;

/**
 * Base class for accessing remote beans via implementations of this base class.
 *
 */
public abstract class AbstractServerContext implements IServerContext
{

    /** Connection timeout in milliseconds. */
    public static final int CONNECT_TIMEOUT = Integer.getInteger(
        "com.talbetia.enterprise.client.connect-timeout", 3000);

    /**
     * Returns the root cause of the exception that is thrown by a remote server.
     * @param t1 The exception thrown by the remote server.
     * @return The root cause of this exception.
     */
    public static Throwable getCauseThrowable(final Throwable t1)
    {
        // Unwraps EJB, RMI, reflection and ExecutorException wrappers until another type is
        // reached, and returns that. A null argument returns null.
        Throwable e = t1;
        // work on a serialized copy if possible; otherwise keep the original
        try
        {
            // Every failure, Errors included, is swallowed, and the original throwable is
            // unwrapped instead.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(t1);
            os.close();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream is = new ObjectInputStream(bis);
            Object o = is.readObject();
            e = (Throwable)o;
        }catch (Throwable ex)
        {
        }

        Throwable cause = e;
        while (e != null)
        {
            if (e instanceof EJBException)
            {
                EJBException ejbE = (EJBException)e;
                // May be null; the null check below then returns the EJBException itself.
                cause = ejbE.getCausedByException();
            }
            else if (e instanceof RemoteException)
            {
                RemoteException se = (RemoteException)e;
                if (se.getCause() != null)
                {
                    // The chained cause is preferred; the public detail field is the fallback.
                    cause = se.getCause();

                }
                else
                {
                    cause = se.detail;
                }
            }
            else if (e instanceof InvocationTargetException)
            {
                cause = ((InvocationTargetException)e).getTargetException();
            }
            else if (e instanceof ExecutorException)
            {
                cause = e.getCause();
            }
            else
            {
                // Any other type counts as the root, even if it has a cause of its own.
                cause = e;
                break;
            }
            // A throwable naming itself as its cause ends the walk instead of looping.
            if (cause == e)
            {
                break;
            }
            // A wrapper with no cause is returned itself, never null.
            if (cause == null)
            {
                cause = e;
                break;
            }
            e = cause;
        }
        return cause;
    }

    /**
     * Returns a message indicating the cause of an exception of an error thrown by an operation in a remote server.
     * @param t1 An exception or error thrown by an operation in a remote server.
     * @return A message indicating the cause.
     */
    public static String getCauseMessage(final Throwable t1)
    {
        Throwable cause = getCauseThrowable(t1);
        // Fallback text used when the root cause is null or has no message.
        String message = "Unknow error occurred.";
        if (cause != null && cause.getMessage() != null && !cause.getMessage().isEmpty())
        {
            message = cause.getMessage();
        }
        return message;
    }

    /**
     * Checks if a cause of a specific type was thrown.
     * @param t The thrown exception or error.
     * @param causeClass The cause to check for.
     * @return <code>true</code> if the cause was thrown else <code>false</code>.
     */
    public static boolean containsCause(final Throwable t, final Class<? extends Throwable> causeClass)
    {
        // Follows only the getCause chain, and matches subclasses of causeClass too. A null
        // throwable gives false.
        Throwable cause = t;

        while (cause != null)
        {
            if (causeClass.isAssignableFrom(cause.getClass()))
            {
                return true;
            }
            else if (cause == cause.getCause())
            {
                break;
            }

            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Filled once on the first createServerContext call under the class lock and never reloaded,
     * so factories contributed later are not picked up.
     */
    private static List<ServerContextFactory> serverContextFactories;

    private static final String EXT_POINT_ID = "com.talbetia.enterprise.client.api.ServerContextFactory";

    /**
     * Creates a new {@link AbstractServerContext} for the specified address and user.
     * @param serverAddress The server address including the transport protocol.
     * @param user The user for this context.
     * @return The server context, or <code>null</code> if no registered factory supports the address.
     * @throws Exception If the factory fails to create the context.
     */
    public static synchronized AbstractServerContext createServerContext(final String serverAddress, final String user)
        throws Exception
    {
        // Loading happens only on the first call. A factory that fails with a CoreException is
        // logged and skipped, not retried.
        if (serverContextFactories == null)
        {
            serverContextFactories = new ArrayList<ServerContextFactory>();
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            IExtensionPoint point = registry.getExtensionPoint(EXT_POINT_ID);
            // This check runs only with assertions enabled. Otherwise a missing extension point
            // fails with a NullPointerException on the next line.
            assert point != null : "Invalid extension point id: " + EXT_POINT_ID;
            for (IExtension ext : point.getExtensions())
            {
                for (IConfigurationElement factory : ext.getConfigurationElements())
                {
                    try
                    {
                        // A ClassCastException is not caught here. It leaves the list partly
                        // filled, and the list is not loaded again.
                        serverContextFactories.add(
                            (ServerContextFactory)factory.createExecutableExtension("class"));
                    }
                    catch (CoreException ex)
                    {
                        NodeLogger.getLogger(AbstractServerContext.class).error(
                            "Could not create server contect factory instance of "
                                    + factory.getAttribute("class") + " from plug-in "
                                    + factory.getNamespaceIdentifier() + ": "
                                    + ex.getMessage(), ex);
                    }
                }
            }
        }
        // The first factory in load order that accepts the address wins.
        for (ServerContextFactory fac : serverContextFactories)
        {
            if (fac.supportsAddress(serverAddress))
            {
                return fac.createServerContext(serverAddress, user);
            }
        }
        // Null when no factory accepts the address, including when none could be loaded.
        return null;
    }

    /**
     * Returns a bean that allows for browsing of the repository and the creation, deletion, moving and renaming of
     * objects (workflows, data, configurations etc.).
     * @return A bean that allows for browsing of the repository and the creation, deletion, moving and renaming of
     * objects (workflows, data, configurations etc.).
     */
    public abstract Server2RepositoryBeanRemote getRemoteRepository();

    /**
     * Returns a bean that allows for downloading of workflows from the server repository.
     * @return A bean that allows for downloading of workflows from the server repository.
     */
    public abstract WorkflowDownloadBeanRemote getWorkflowDownloadBean();

    /**
     * Returns a bean that allows for uploading of workflows to the server repository.
     * @return A bean that allows for uploading of workflows to the server repository.
     */
    public abstract Server2WorkflowUploadBeanRemote getWorkflowUploadBean();

    /**
     * Returns a bean that allows for downloading of files from the server repository.
     * @return A bean that allows for downloading of files from the server repository.
     */
    public abstract FileDownloadBeanRemote getFileDownloadBean();

    /**
     * Returns a bean that allows for uploading of files to the server repository.
     * @return A bean that allows for uploading of files to the server repository.
     */
    public abstract FileUploadBeanRemote getFileUploadBean();

    /**
     * Returns a bean that allows for execution on the server.
     * @return A bean that allows for execution on the server.
     */
    public abstract ExecutorBeanRemote getExecutorBean();

    /**
     * Returns a bean that allows to schedule execution jobs that are executed in the future.
     * @return A bean that allows to schedule execution jobs that are executed in the future.
     */
    public abstract SchedulerBeanRemote getSchedulerBean();

    /**
     * Returns a bean to manage workflow jobs on the server.
     * @return A bean to manage workflow jobs on the server.
     */
    public abstract WorkflowPoolManagerBeanRemote getWorkflowPoolBean();

    /**
     * Returns a bean for permission checks.
     * @return A bean for permission checks.
     */
    public abstract ServerPermissionsRemote getPermissionsBean();

    /**
     * Returns a bean for operations on the trash.
     * @return A bean for operations on the trash.
     */
    public abstract TrashBeanRemote getTrashBean();

    /**
     * Returns a bean to check for versions.
     * @return A bean to check for versions.
     */
    public abstract VersionCheckerBeanRemote getVersionCheckerBean();

    /**
     * Returns a bean to perform operations related to Versioning.
     * @return A bean to perform operations related to Versioning.
     */
    public abstract VersioningBeanRemote getVersioningBean();

    /**
     * @return the serverControllerTestBeanRemote
     */
    public abstract ServerControllerTestBeanRemote getServerControllerTestBeanRemote();

    /**
     * Logs in to the server.
     * @param pw The password.
     * @param cancelled A flag indicating whether the login was cancelled.
     * @throws Exception If an error occurred.
     */
    public abstract void login(final String pw, final AtomicBoolean cancelled) throws Exception;

    /**
     * Returns the server address specified by this instance's construction parameters.
     * @return The server address specified by this instance's construction parameters.
     */
    public abstract String getServerAddress();

    /**
     * Returns the host specified by this instance's construction parameters.
     * @return The host specified by this instance's construction parameters.
     */
    public abstract String getHost();

    /**
     * Returns the port specified by this instance's construction parameters.
     * @return The port specified by this instance's construction parameters.
     */
    public abstract int getPort();

    /**
     * Returns the user specified by this instance's construction parameters.
     * @return The user specified by this instance's construction parameters.
     */
    public abstract String getUser();

    /**
     * Returns whether this user is the server's administrator.
     * @return Whether this user is the server's administrator.
     */
    public abstract boolean isAdmin();

    /**
     * Returns whether this user is logged in to a server.
     * @return Whether this user is logged in to a server.
     */
    public abstract boolean isLoggedIn();

    /**
     * Logs out.
     */
    public abstract void logout();

    /**
     * Returns the ID of the default mount point of this server.
     * @return The ID of the default mount point of this server.
     */
    public abstract String getDefaultMountPointID();

    /**
     * Checks the connection to the server.
     * @throws IOException If the connection could not be established.
     */
    public abstract void checkConnection() throws IOException;

    /**
     * Creates a JSON Web Token for this context. May not be supported by all context implementations.
     * @return A string representation of the token if created, or an empty optional otherwise
     * @throws IOException if the token couldn't be created.
     */
    public Optional<String> createJWT() throws IOException {
        // Default for contexts without token support; subclasses override this.
        return Optional.empty();
    }

    /** Returns a session cookie for this context. May not be supported by all context implementations.
     * @return The session cookie, or an empty optional if none is available.
     * @throws IOException if the cookie couldn't be retrieved.
     */
    public Optional<Cookie> getSessionCookie() throws IOException {
        // Default for contexts without cookie support; subclasses override this.
        return Optional.empty();
    }

}

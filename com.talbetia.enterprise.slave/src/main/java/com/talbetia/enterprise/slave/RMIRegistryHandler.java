package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.IQuickFormController;
import com.talbetia.enterprise.slave.api.IReportExecutor;
import com.talbetia.enterprise.slave.api.ISlaveManager;
import com.talbetia.enterprise.slave.api.IVersionChecker;
import com.talbetia.enterprise.slave.api.IWebResourceManager;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.slave.api.events.IJobEventService;

import java.rmi.AlreadyBoundException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

import org.knime.core.node.NodeLogger;

/**
 * This is the handler class for launching, running and shutting down the
 * Headless.
 *
 *
 */
public class RMIRegistryHandler {

    private final Registry m_registry;

    private final int m_port;

    private IVersionChecker m_versionChecker;

    private ISlaveManager m_slaveManager;

    private IWorkflowExecutor m_workflowExecutor;

    private IQuickFormController m_quickForms;

    private IWebResourceManager m_webResourceManager;
    
    private IReportExecutor m_reportExecutor;

    private JobEventService m_eventService;

    /**
     * Monitor that {@link #startSlave()} waits on until {@link #stopSlave()} is called.
     */
    private final Object m_semaphore = new Object();

    private final Set<String> m_boundObjects = new HashSet<>();

    private final Set<Remote> m_exportedObjects = new HashSet<>();

    private boolean m_stopped;

    /**
     * Creates a new RMIRegistryHandler and the RMIRegistry itself.
     *
     * @param port
     *            The port to use for the registry and bound remote objects.
     * @throws RemoteException
     *             If the Registry could not be created.
     */
    public RMIRegistryHandler(final int port) throws RemoteException {
        m_port = port;
        m_registry = LocateRegistry.createRegistry(m_port);
        NodeLogger.getLogger(getClass()).info(
                "KNIME Slave: Creating RMI registry...");
    }

    /**
     * Starts the Headless.
     *
     * @throws RemoteException
     *             When one of the remote objects cannot be created
     */
    public void startSlave() throws RemoteException {
        m_eventService = new JobEventService();
        final JobPool jobPool = new JobPool(m_eventService);

        m_versionChecker = new VersionChecker();
        m_slaveManager = new SlaveManager(this);
        m_workflowExecutor = new RMIWorkflowExecutor(jobPool);
        m_quickForms = new QuickFormController(jobPool);
        m_webResourceManager = new WebResourceManager(jobPool);
        m_reportExecutor = new RMIReportExecutor(jobPool);

        bindToRegistry(IVersionChecker.class.getSimpleName(), m_versionChecker);
        bindToRegistry(IWorkflowExecutor.class.getSimpleName(),
                m_workflowExecutor);
        bindToRegistry(IQuickFormController.class.getSimpleName(), m_quickForms);
        bindToRegistry(IWebResourceManager.class.getSimpleName(),
                m_webResourceManager);
        bindToRegistry(IReportExecutor.class.getSimpleName(),
                m_reportExecutor);
        bindToRegistry(IJobEventService.class.getSimpleName(), m_eventService);
        bindToRegistry(ISlaveManager.class.getSimpleName(), m_slaveManager);
        NodeLogger.getLogger(getClass()).info(
                "KNIME Slave ready (port=" + m_port + ")");

        /*
         * wait until something notifies our monitor
         */
        try {
            synchronized (m_semaphore) {
                while (!m_stopped) {
                    m_semaphore.wait();
                }
            }
        } catch (final InterruptedException ie) {
            /*
             * ignore
             */
            return;
        }
        NodeLogger.getLogger(getClass()).info("KNIME Slave stopped");
    }

    /**
     * Binds a remote interface with a remote object and adds that name to the
     * list of bound objects for a later unbinding.
     *
     * @param name
     *            The name the interface will be retrievable with
     * @param remoteObject
     *            The object implementing the interface
     * @throws RemoteException
     *             If the object could not be exported or bound to the registry.
     */
    private <T extends Remote> void bindToRegistry(final String name,
            final T remoteObject) throws RemoteException {
        NodeLogger.getLogger(getClass()).debug(
                "KNIME Slave: Binding class " + name + " to name " + name
                        + " at port " + m_port);
        try {
            final T stub = (T)UnicastRemoteObject.exportObject(remoteObject, 0);
            m_exportedObjects.add(remoteObject);
            m_registry.bind(name, stub);
            m_boundObjects.add(name);
        } catch (final AlreadyBoundException ex) {
            NodeLogger
                    .getLogger(getClass())
                    .debug("Remote object for '" + name
                            + "' already bound to registry.", ex);
        } catch (final RemoteException ex) {
            NodeLogger.getLogger(getClass()).error(
                    "Remote object for '" + name
                            + "' could not be bound to RMI registry: "
                            + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Unbinds all names from the registry and then notifies the
     * {@link #startSlave()} method which will then return.
     */
    public void stopSlave() {
        for (final String name : m_boundObjects) {
            try {
                NodeLogger.getLogger(getClass()).debug(
                        "Unbinding " + name + " from RMI registry.");
                m_registry.unbind(name);
            } catch (final Exception e) {
                /* do nothing here */

            }
        }

        for (final Remote obj : m_exportedObjects) {
            try {
                UnicastRemoteObject.unexportObject(obj, true);
            } catch (final NoSuchObjectException noe) {
                // ignore
            }
        }

        try {
            UnicastRemoteObject.unexportObject(m_registry, true);
        } catch (final NoSuchObjectException noe) {
            // ignore
        }

        synchronized (m_semaphore) {
            m_stopped = true;
            m_semaphore.notifyAll();
        }
    }

}

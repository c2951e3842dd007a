/*
 * Wraps work done for RMI calls so that it runs with an OSGi ContextFinder as the thread's context
 * class loader, and turns failures into logged ExecutorExceptions. Both runWithContextFinder
 * overloads save the current loader and install a ContextFinder through changeContextClassloader
 * unless one is already set. They then run the task and restore the saved loader in a finally
 * block. The ContextFinder is cached per thread behind a soft reference and rebuilt when it was
 * collected or wraps a different parent.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.utility.ExecutorException;

import java.lang.ref.SoftReference;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.osgi.internal.framework.ContextFinder;
import org.knime.core.node.NodeLogger;

public class RMIUtil {

    /**
     * Per-thread cache; the SoftReference lets the garbage collector drop the ContextFinder under
     * memory pressure, so a read may find no referent and must handle null.
     */
    private static final ThreadLocal<SoftReference<ContextFinder>> CONTEXFINDER_THREADLOCAL = new ThreadLocal<SoftReference<ContextFinder>>();

    /**
     * Runnable for RMI call without return value.
     */
    public interface InContextFinderRunnable {
        void run() throws ExecutorException;
    }

    /**
     * Callable for RMI call that has a return value.
     */
    public interface InContextFinderCallable<V> {
        V call() throws ExecutorException;
    }

    /**
     * Runs the callable with a {@link ContextFinder} as context class loader. Any exception is logged and converted
     * into an {@link ExecutorException} that can be transported via RMI.
     */
    public static final <T> T runWithContextFinder(final InContextFinderCallable<T> callable)
        throws ExecutorException {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader oldLoader = currentThread.getContextClassLoader();
        try {
            // When a ContextFinder is already installed, for example by an enclosing call, nothing
            // is swapped and nothing is restored.
            if (oldLoader instanceof ContextFinder) {
                return callable.call();
            }

            changeContextClassloader(currentThread, oldLoader);
            try {
                return callable.call();
            } finally {
                // Restores the caller's loader even when the callable throws, and does so before
                // the catch below logs the failure.
                currentThread.setContextClassLoader(oldLoader);
            }
        } catch (Exception ex) {
            // Catches every Exception, including runtime ones and the callable's own
            // ExecutorException, so each failure is logged once here before it reaches the RMI
            // caller.
            throw checkAndLog(ex);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw checkAndLog(ex) and the
     * compiler sees the method end.
     */
    private static ExecutorException checkAndLog(final Exception ex) throws ExecutorException {
        StackTraceElement[] exceptionStack = ex.getStackTrace();
        NodeLogger logger;
        if (exceptionStack.length > 0) {
            Class<?> cl;
            try {
                // Looks up the class of the top stack frame without initialising it; if this
                // class's loader cannot find it, logging falls back to RMIUtil.
                cl = Class.forName(exceptionStack[0].getClassName(), false, RMIUtil.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                cl = RMIUtil.class;
            }
            // Nested and anonymous classes log under their enclosing class, e.g. Foo$1 logs as
            // Foo.
            if (cl.getEnclosingClass() != null) {
                cl = cl.getEnclosingClass();
            }
            logger = NodeLogger.getLogger(cl);
        } else {
            logger = NodeLogger.getLogger(RMIUtil.class);
        }
        logger.error(ex.getMessage(), ex);
        try {
            // Serialization acts only as a probe: the bytes are discarded, and success or failure
            // decides what is passed back over RMI.
            SerializationUtils.serialize(ex);
            if (ex instanceof ExecutorException) {
                return (ExecutorException) ex;
            }
            return new ExecutorException(ex);
        } catch (SerializationException ex1) {
            // not serializable: pass on only the root cause message without its class name prefix
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(ex);
            int separator = rootCauseMessage.indexOf(": ");
            // Example: a root cause message "IOException: disk full" becomes "disk full", while a
            // message without ": " is kept whole.
            return new ExecutorException(separator < 0 ? rootCauseMessage
                : rootCauseMessage.substring(separator + 2));
        }
    }

    /**
     * Runs the runnable with a {@link ContextFinder} as context class loader. Thrown {@link ExecutorException}s are
     * logged before they are passed on.
     */
    public static final void runWithContextFinder(final InContextFinderRunnable runnable) throws ExecutorException {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader oldLoader = currentThread.getContextClassLoader();
        try {
            if (oldLoader instanceof ContextFinder) {
                runnable.run();
            } else {
                changeContextClassloader(currentThread, oldLoader);
                try {
                    runnable.run();
                } finally {
                    currentThread.setContextClassLoader(oldLoader);
                }
            }
        } catch (ExecutorException ex) {
            // Only ExecutorException is caught here, so runtime exceptions from the runnable pass
            // through unlogged, unlike in the callable overload.
            throw checkAndLog(ex);
        }
    }

    private static void changeContextClassloader(final Thread currentThread, final ClassLoader oldLoader) {
        final SoftReference<ContextFinder> contextFinderRef = CONTEXFINDER_THREADLOCAL.get();
        ContextFinder ctxFinder = contextFinderRef == null ? null : contextFinderRef.get();
        // A new finder is built when none is cached, when the soft reference was cleared, or when
        // the cached one wraps a different loader than the thread currently has.
        if (ctxFinder == null || ctxFinder.getParent() != oldLoader) {
            ctxFinder = new ContextFinder(oldLoader, ClassLoader.getPlatformClassLoader());
            CONTEXFINDER_THREADLOCAL.set(new SoftReference<ContextFinder>(ctxFinder));
        }
        currentThread.setContextClassLoader(ctxFinder);
    }
}

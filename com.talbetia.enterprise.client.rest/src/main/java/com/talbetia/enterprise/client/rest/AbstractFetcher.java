package com.talbetia.enterprise.client.rest;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.node.NodeLogger;

/**
 * General implementation of a container tree-content fetcher.
 *
 */
abstract class AbstractFetcher implements Runnable {
    // Default wait milliseconds in between successful fetches
    protected static final long DEFAULT_WAIT = 2000;
    /**
     * Added to the wait on every increaseFetchWaitingTime call, with no upper bound. For example,
     * three calls from 0 give a 9000 ms sleep before the next fetch. A completed fetch cycle sets
     * the wait back to DEFAULT_WAIT.
     */
    private static final long DELTA_WAIT = 3000;

    /** Logger for derived classes to use */
    protected final NodeLogger m_logger = NodeLogger.getLogger(getClass());

    /** Thread that runs the fetcher */
    protected Thread m_thread;

    /** Keeps state of a fetching cycle */
    protected final ResetableCountDownLatch m_countdownLatch = new ResetableCountDownLatch();

    /** Parent instance holding this fetcher */
    protected final RestServerContent m_serverContent;

    /** Supplies fresh {@link WebClient}s for use in the fetcher. */
    private final Supplier<WebClient> m_clientFactory;

    /** Variables shared between all fetchers to be able to synchronize auth across them. */
    protected final RestServerContent.SharedVariables m_sharedVariables;

    /** Timeout for a fetch request */
    protected Duration m_fetchTimeout = Duration.ofMinutes(1);

    /** ETag of the latest fetch operation */
    protected String m_eTag;

    /**
     * Time in milliseconds the fetcher has to wait before fetching the next time.
     */
    protected final AtomicLong m_fetchWaitingTime = new AtomicLong(0L);

    /** If true, the parent instance holding this fetcher has been cleared; the fetcher will be terminated. */
    protected volatile boolean m_disposed;

    AbstractFetcher(final RestServerContent content, final Supplier<WebClient> clientFactory,
                    final RestServerContent.SharedVariables sharedVariables) {
        m_serverContent = content;
        m_clientFactory = clientFactory;
        m_sharedVariables = sharedVariables;
    }

    /**
     * Starts the fetcher if it has not started yet or otherwise forces a new fetching cycle.
     */
    public void startOrUpdate() {
        // On the first call the wait is set to 0, so the new thread fetches at once instead of
        // sleeping first.
        if (m_thread == null) {
            setFetchWaitingTime(0L);
            m_thread = new Thread(this);
            m_thread.start();
        } else {
            // already started, (re-)start fetching content
            interrupt();
        }
    }

    /**
     * @return a fresh {@link WebClient} for use in this fetcher
     */
    protected WebClient createClient() {
        return m_clientFactory.get();
    }

    /**
     * Interrupts the fetching wait sleep cycle.
     */
    public void interrupt() {
        // The wait is zeroed before interrupting, so the woken loop fetches immediately. If the
        // thread is not sleeping, the interrupt flag makes its next sleep end at once.
        setFetchWaitingTime(0L);
        if (m_thread != null) {
            m_thread.interrupt();
        }
    }

    /** Called when the content cache shall be cleared. */
    public void clearCache() {
        clearEtag();
    }

    public final void clearEtag() {
        m_eTag = null;
    }

    /**
     * @return The latch allowing clients to wait for a new fetching cycle to complete.
     */
    public final ResetableCountDownLatch getCountDownLatch() {
        return m_countdownLatch;
    }

    /**
     * Marks the fetcher as disposed and stops its thread.
     */
    void dispose() {
        // The flag is set before the interrupt so the woken loop sees it and exits. m_disposed is
        // never reset, so a thread started later by startOrUpdate leaves its loop immediately.
        m_disposed = true;
        interrupt();
        m_thread = null;
    }

    final void setFetchTimeOut(final Duration timeout) {
        m_fetchTimeout = timeout;
    }

    /**
     * Latch allowing observers to wait for fetcher updates.
     *
     */
    protected static final class ResetableCountDownLatch {
        private CountDownLatch m_latch = new CountDownLatch(1);

        // whether a client is waiting for the latch to fire, otherwise the latch is not reset from a fire to a new
        // inner instance but remains the same object
        private boolean m_reset;

        ResetableCountDownLatch() {
            // default constructor
        }

        /** Returns the latch to await. */
        synchronized CountDownLatch getLatch() {
            // Marks that a caller now holds this latch. Without that mark, reset leaves the latch
            // unfired and keeps it.
            m_reset = true;
            return m_latch;
        }

        /** Trips the latches for all waiting threads and sets up a new latch */
        synchronized void reset() {
            // Fires the current latch, releasing every thread awaiting it, then installs a fresh
            // one for the next cycle. A caller that fetched the latch before the reset holds the
            // fired instance and does not block.
            if (m_reset) {
                m_latch.countDown(); // fire the latch
                m_latch = new CountDownLatch(1); // setup a new one
                m_reset = false;
            }
        }
    }

    /**
     * If access this fetcher can be used to access is auth token based <b>AND</b> also supports checking if the access
     * token has expired, the method returns whether the access token has expired. See also
     * {@link RestTokenAuthenticator#checkExpiredAccessToken(WebClient)}.
     *
     * @param client the {@link WebClient} which was previously used to call the access-token based endpoint of this
     *            fetcher and which is immediately used again for the call to check if the access token has expired.
     * @return Returns true if the {@link RestAuthenticator} for this fetcher is token-based and also supports checking
     *         for expired access token and the access token is indeed expired. If not the method returns false.
     */
    protected final boolean isAccessTokenExpired(final WebClient client) {
        // Only token-based authenticators can report expiry; any other authenticator yields false.
        // The same client is reused for the check.
        final RestAuthenticator authenticator = m_serverContent.getAuthenticator();
        return authenticator instanceof RestTokenAuthenticator
                ? ((RestTokenAuthenticator)authenticator).checkExpiredAccessToken(client) : false;
    }

    final long setFetchWaitingTime(final long wait) {
        // Returns the previous wait so callers can tell whether a backoff was in effect.
        return m_fetchWaitingTime.getAndSet(wait);
    }

    /** Increase the fetch waiting time **/
    final void increaseFetchWaitingTime() {
        m_fetchWaitingTime.addAndGet(DELTA_WAIT);
    }
}

package com.talbetia.enterprise.client.rest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * A map of root paths to fetchers used to model the access points into the server content.
 * Implements various operations across all root paths or fetchers.
 *
 * Dispatches paths to the fetcher responsible for the given path based on its root path prefix.
 *
 */
class FetcherMap<T extends AbstractFetcher> {

    /**
     * Plain HashMap with no locking. When several root paths match a path, which one getForPath
     * returns is not defined.
     */
    private final Map<String, T> m_fetchers = new HashMap<>();

    public Set<Map.Entry<String, T>> getEntries() {
        // Unmodifiable views that still reflect later additions and removals.
        return Collections.unmodifiableSet(m_fetchers.entrySet());
    }

    public Set<String> getRootPaths() {
        return Collections.unmodifiableSet(m_fetchers.keySet());
    }

    public Collection<T> getFetchers() {
        return Collections.unmodifiableCollection(m_fetchers.values());
    }

    public T computeIfAbsent(final String rootPath, final Function<String, T> fetcherFactory) {
        return m_fetchers.computeIfAbsent(rootPath, fetcherFactory);
    }

    /** Maps a path to the fetcher whose root path equals the path or is a prefix of it **/
    public Optional<T> getForPath(final String path) {
        // @formatter:off
        return m_fetchers.entrySet().stream()
                .filter(e -> StringUtils.startsWith(path, StringUtils.removeEnd(e.getKey(), "/") + "/") ||
                             path.equals(e.getKey()))
                .findFirst()
                .map(Map.Entry::getValue); // map to the fetcher
        // @formatter:on
    }

    /** @see #getForPath(String) */
    public final T getForPathOrElseThrow(final String path) {
        // Example: root "/Users/a" matches "/Users/a" and "/Users/a/x" but not "/Users/ab". An
        // unmatched path becomes a 404 exception.
        return getForPath(path)
            .orElseThrow(() -> RestServerContent.mapToException(404, "No item at path: " + path));
    }

    public void clearAllEtags() {
        forEachFetcher(AbstractFetcher::clearEtag);
    }

    public void startOrUpdateAll() {
        forEachFetcher(AbstractFetcher::startOrUpdate);
    }

    public void interruptAll() {
        forEachFetcher(AbstractFetcher::interrupt);
    }

    public void increaseAllFetchWaitingTimes() {
        forEachFetcher(AbstractFetcher::increaseFetchWaitingTime);
    }

    /** @see #awaitAllLatches(Iterable) */
    public List<CountDownLatch> getAllLatches() {
        // @formatter:off
        return getFetchers().stream()
                .map(f -> f.getCountDownLatch().getLatch())
                .collect(Collectors.toList());
        // @formatter:on
    }

    /** Awaits completion for all the given latches.
     *
     * @param latches The latches to await, see {@link #getAllLatches()}.
     * @throws InterruptedException
     */
    public static void awaitAllLatches(final Iterable<CountDownLatch> latches) throws InterruptedException {
        for (CountDownLatch latch : latches) {
            // Awaits in list order with no timeout. Returns only after every latch has fired, or
            // throws when interrupted.
            latch.await();
        }
    }

    /**
     * Removes the fetcher of the given root path and discards it.
     *
     * @param path of the tree item being unmounted
     */
    public void discardForRootPath(final String path) {
        // The path must be a registered root path. remove yields null otherwise, and
        // discardFetcher calls methods on its argument.
        discardFetcher(m_fetchers.remove(path));
    }

    /**
     * Clear all fetchers and caches
     */
    public void discardAll() {
        // Discarding goes through the map values, so it must run before the map is cleared.
        forEachFetcher(FetcherMap::discardFetcher);
        m_fetchers.clear();
    }

    private static void discardFetcher(final AbstractFetcher fetcher) {
        // Dispose first so the thread stops fetching. Resetting the latch releases any waiter that
        // would otherwise block forever on a fetcher that will never complete another cycle.
        fetcher.dispose();
        fetcher.clearCache();
        fetcher.getCountDownLatch().reset();
    }

    private void forEachFetcher(final Consumer<T> action) {
        m_fetchers.values().forEach(action);
    }
}

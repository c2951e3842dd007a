package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;

import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

/**
 * Create a {@link FetcherMap}, where the `#getForPath` logic is modified.
 * If the path cannot be mapped based on a prefix, the path will be mapped to the users fetcher if any of its root
 * items match the path prefix.
 */
public class HubRepositoryFetcherMap extends FetcherMap<RepositoryFetcher> {

    /**
     * Empty until setRootPathWithUserName is called. computeIfAbsent compares against it, so it
     * must be set before the user's fetcher is created, or that fetcher is never recorded.
     */
    private String m_userRoot = "";

    private RepositoryFetcher m_userRepositoryFetcher;

    /**
     * Returns the {@link RepositoryFetcher} that is handling the requested {@code path}.
     * If we cannot find any fetcher by search for a prefix, we check if the users fetcher contains any of its root
     * elements with a path that is equal to the search path or whose parent path is a prefix of the search path. In
     * that case the users fetcher is returned.
     *
     * @param path request path
     * @return the fetcher handling the request.
     */
    @Override
    public Optional<RepositoryFetcher> getForPath(final String path) {
        Optional<RepositoryFetcher> fetcher = super.getForPath(path);
        final WorkflowGroup repositoryRoot = m_userRepositoryFetcher == null //
                ? null //
                : m_userRepositoryFetcher.getRepositoryRoot();

        // Fallback applies only when no root prefix matched. Example: child "/Users/a/wf" gives
        // parent "/Users/a", so "/Users/a/other" maps to the user's fetcher. The check appends a
        // trailing slash, so "/Users/ab" does not match.
        if (!fetcher.isPresent() && repositoryRoot != null //
                && repositoryRoot.getChildren().stream() //
                    .anyMatch(c -> (path + "/").startsWith(StringUtils.substringBeforeLast(c.getPath(), "/") + "/") //
                        || path.equals(c.getPath()))) {
            fetcher = Optional.of(m_userRepositoryFetcher);
        }
        return fetcher;
    }

    @Override
    public RepositoryFetcher computeIfAbsent(final String rootPath,
        final Function<String, RepositoryFetcher> fetcherFactory) {
        final RepositoryFetcher fetcher = super.computeIfAbsent(rootPath, fetcherFactory);
        if (rootPath.equals(m_userRoot)) {
            // Records the fetcher from the map, whether newly created or already present.
            m_userRepositoryFetcher = fetcher;
        }
        return fetcher;
    }

    public void setRootPathWithUserName(final String userRoot) {
        m_userRoot = userRoot;
    }

    @Override
    public void discardAll() {
        super.discardAll();

        // Cleared so a discarded fetcher is never returned by the fallback in getForPath.
        m_userRepositoryFetcher = null;
        m_userRoot = "";
    }
}

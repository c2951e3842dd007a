/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.Pair): only the members this project calls.
 */
package org.knime.core.util;

import java.io.Serializable;

/**
 * Two values.
 *
 * @param <T> type of the first value
 * @param <M> type of the second value
 */
public final class Pair<T, M> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T m_first;

    private final M m_second;

    /** @param first the first value @param second the second value */
    public Pair(final T first, final M second) {
        m_first = first;
        m_second = second;
    }

    /** @return the first value */
    public T getFirst() {
        return m_first;
    }

    /** @return the second value */
    public M getSecond() {
        return m_second;
    }
}

package com.talbetia.enterprise.server.tokens;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;

/**
 * Hands out core tokens (licensed CPU cores) to executors. Tokens come from the core token licence; without one, no
 * token is in use.
 */
public class TokenServer {

    private final Map<String, TokenUse> m_tokensInUse = new TreeMap<>();

    /**
     * @return the tokens in use, by executor id
     */
    public synchronized Map<String, TokenUse> getTokensInUse() {
        return new TreeMap<>(m_tokensInUse);
    }

    /**
     * The tokens one executor holds: their number and since when.
     */
    public static final class TokenUse {
        private final int m_tokens;

        private final LocalDateTime m_acquiredAt;

        /**
         * @param tokens the number of tokens
         * @param acquiredAt when they were acquired
         */
        public TokenUse(final int tokens, final LocalDateTime acquiredAt) {
            m_tokens = tokens;
            m_acquiredAt = acquiredAt;
        }

        /**
         * @return the number of tokens
         */
        public int getFirst() {
            return m_tokens;
        }

        /**
         * @return when they were acquired
         */
        public LocalDateTime getSecond() {
            return m_acquiredAt;
        }
    }
}

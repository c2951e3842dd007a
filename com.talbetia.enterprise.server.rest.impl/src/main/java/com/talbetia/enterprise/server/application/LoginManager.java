package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.utility.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the users that signed in to the server, by account type.
 */
public class LoginManager {

    /**
     * Kinds of accounts that a licence counts.
     */
    public enum AccountType {
        /** A user of the client or the REST API. */
        User,
        /** A consumer of web applications. */
        Consumer
    }

    private final Map<AccountType, Set<String>> m_users = new ConcurrentHashMap<>();

    /**
     * Records that a user signed in.
     *
     * @param type the account type
     * @param name the user's name
     */
    public void userLoggedIn(final AccountType type, final String name) {
        m_users.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet()).add(name);
    }

    /**
     * @param type an account type
     * @return the users of that type that signed in
     */
    public Collection<User> getUsers(final AccountType type) {
        final Collection<User> result = new ArrayList<>();
        m_users.getOrDefault(type, Set.of()).forEach(n -> result.add(new User(n)));
        return result;
    }
}

package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user who counts against a licence's user limit.
 */
public final class User {

    private final String m_name;

    /**
     * @param name the user's name
     */
    @JsonCreator
    public User(@JsonProperty("name") final String name) {
        m_name = name;
    }

    /**
     * @return the user's name
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }
}

/*
 * Pairs a category's limit with its active users and reports the user count as "current", which is
 * written to JSON but ignored when reading.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.ent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talbetia.enterprise.utility.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Representation of a single user category.
 */
@JsonPropertyOrder({"limit", "current", "activeUsers"})
@JsonIgnoreProperties(value={"current"}, allowGetters=true)
public class UserLimit {

    private final int m_limit;
    private final List<User> m_userInfos;

    /** JSON deserialization constructor */
    public UserLimit(
        @JsonProperty(value = "limit") final int limit,
        @JsonProperty(value = "activeUsers") final Collection<User> userInfos) {
        m_limit = limit;
        // Copies into an unmodifiable list, so later changes to the passed collection do not show
        // here; a null collection makes the copy throw NullPointerException.
        m_userInfos = Collections.unmodifiableList(new ArrayList<>(userInfos));
    }

    /**
     * @return the limit
     */
    @JsonProperty("limit")
    public int getLimit() {
        return m_limit;
    }

    /**
     * @return the current count
     */
    @JsonProperty("current")
    int activeUserCount() {
        // Derived from the list, so it always matches activeUsers; package-private but still
        // serialized because of its annotation.
        return m_userInfos.size();
    }

    /**
     * @return the users
     */
    @JsonProperty("activeUsers")
    public List<User> getUserInfos() {
        return m_userInfos;
    }
}

package com.talbetia.enterprise.server.admin;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Manages the users and roles that can sign in to the server.
 */
public interface UserManager {

    /**
     * Adds a user or, if the user exists, sets the user's password and roles.
     *
     * @param name the user's name
     * @param password the password; <code>null</code> keeps the password of an existing user
     * @param roles the user's roles, missing ones are created; <code>null</code> keeps the roles of an existing user
     * @throws SQLException if the user database fails
     */
    void addUser(String name, String password, List<String> roles) throws SQLException;

    /**
     * @param name a user's name
     * @throws SQLException if the user database fails
     */
    void deleteUser(String name) throws SQLException;

    /**
     * @param name a user's name
     * @return the user, if it exists
     * @throws SQLException if the user database fails
     */
    Optional<User> getUser(String name) throws SQLException;

    /**
     * @return all users
     * @throws SQLException if the user database fails
     */
    List<User> getUsers() throws SQLException;

    /**
     * @param roleName a role's name
     * @return the users that have the role
     * @throws SQLException if the user database fails
     */
    List<User> getUsers(String roleName) throws SQLException;

    /**
     * @param name a role's name
     * @throws SQLException if the user database fails
     */
    void addRole(String name) throws SQLException;

    /**
     * Deletes a role and removes it from all users.
     *
     * @param name a role's name
     * @throws SQLException if the user database fails
     */
    void deleteRole(String name) throws SQLException;

    /**
     * @param name a role's name
     * @return the role, if it exists
     * @throws SQLException if the user database fails
     */
    Optional<UserRole> getRole(String name) throws SQLException;

    /**
     * @return all roles
     * @throws SQLException if the user database fails
     */
    List<UserRole> getRoles() throws SQLException;
}

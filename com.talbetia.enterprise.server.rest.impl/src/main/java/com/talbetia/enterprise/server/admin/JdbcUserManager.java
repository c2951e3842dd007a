package com.talbetia.enterprise.server.admin;

import com.talbetia.enterprise.server.rest.api.v4.auth.ent.WorkflowToken;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.catalina.realm.SecretKeyCredentialHandler;

/**
 * Keeps users, their hashed passwords, their roles and their workflow authentication tokens in an embedded JDBC
 * database. The server's sign-in (its realm) reads the same database.
 */
public class JdbcUserManager implements UserManager {

    private final String m_url;

    private final SecretKeyCredentialHandler m_credentials;

    /**
     * Opens (and if needed creates) the user database.
     *
     * @param url the JDBC URL of the database
     * @throws SQLException if the database cannot be opened
     */
    public JdbcUserManager(final String url) throws SQLException {
        m_url = url;
        try {
            m_credentials = new SecretKeyCredentialHandler();
        } catch (NoSuchAlgorithmException ex) {
            throw new SQLException("No password hash algorithm available: " + ex.getMessage(), ex);
        }
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS users (name VARCHAR(255) PRIMARY KEY, password VARCHAR(1024))");
            s.execute("CREATE TABLE IF NOT EXISTS roles (name VARCHAR(255) PRIMARY KEY)");
            s.execute("CREATE TABLE IF NOT EXISTS user_roles (user_name VARCHAR(255), role_name VARCHAR(255), "
                + "PRIMARY KEY (user_name, role_name))");
            s.execute("CREATE TABLE IF NOT EXISTS workflow_tokens (id VARCHAR(36) PRIMARY KEY, name VARCHAR(255), "
                + "user_name VARCHAR(255), workflow VARCHAR(4096), created TIMESTAMP, usage_type VARCHAR(255), "
                + "token VARCHAR(4096), UNIQUE (user_name, name))");
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(m_url);
    }

    /**
     * Checks a user's password.
     *
     * @param name the user's name
     * @param password the password given
     * @return the user, if it exists and the password matches
     * @throws SQLException if the user database fails
     */
    public Optional<User> authenticate(final String name, final String password) throws SQLException {
        try (Connection c = connect();
                PreparedStatement ps = c.prepareStatement("SELECT password FROM users WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && (password != null) && m_credentials.matches(password, rs.getString(1))) {
                    return getUser(name);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addUser(final String name, final String password, final List<String> roles)
        throws SQLException {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try (PreparedStatement ps = c.prepareStatement(password == null
                ? "MERGE INTO users (name) KEY (name) VALUES (?)"
                : "MERGE INTO users (name, password) KEY (name) VALUES (?, ?)")) {
                ps.setString(1, name);
                if (password != null) {
                    ps.setString(2, m_credentials.mutate(password));
                }
                ps.executeUpdate();
            }
            if (roles != null) {
                try (PreparedStatement del = c.prepareStatement("DELETE FROM user_roles WHERE user_name = ?");
                        PreparedStatement ins =
                            c.prepareStatement("INSERT INTO user_roles (user_name, role_name) VALUES (?, ?)")) {
                    del.setString(1, name);
                    del.executeUpdate();
                    for (String r : roles) {
                        addRole(c, r);
                        ins.setString(1, name);
                        ins.setString(2, r);
                        ins.executeUpdate();
                    }
                }
            }
            c.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteUser(final String name) throws SQLException {
        update("DELETE FROM workflow_tokens WHERE user_name = ?", name);
        update("DELETE FROM user_roles WHERE user_name = ?", name);
        update("DELETE FROM users WHERE name = ?", name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<User> getUser(final String name) throws SQLException {
        return selectUsers("SELECT u.name, r.role_name FROM users u LEFT JOIN user_roles r ON u.name = r.user_name "
            + "WHERE u.name = ? ORDER BY u.name, r.role_name", name).stream().findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<User> getUsers() throws SQLException {
        return selectUsers("SELECT u.name, r.role_name FROM users u LEFT JOIN user_roles r ON u.name = r.user_name "
            + "ORDER BY u.name, r.role_name", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<User> getUsers(final String roleName) throws SQLException {
        final List<User> result = new ArrayList<>();
        for (User u : getUsers()) {
            if (u.getRoles().stream().anyMatch(r -> r.getName().equals(roleName))) {
                result.add(u);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addRole(final String name) throws SQLException {
        try (Connection c = connect()) {
            addRole(c, name);
        }
    }

    private static void addRole(final Connection c, final String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("MERGE INTO roles (name) KEY (name) VALUES (?)")) {
            ps.setString(1, name);
            ps.executeUpdate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteRole(final String name) throws SQLException {
        update("DELETE FROM user_roles WHERE role_name = ?", name);
        update("DELETE FROM roles WHERE name = ?", name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<UserRole> getRole(final String name) throws SQLException {
        return getRoles().stream().filter(r -> r.getName().equals(name)).findFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserRole> getRoles() throws SQLException {
        final List<UserRole> result = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT name FROM roles ORDER BY name")) {
            while (rs.next()) {
                result.add(new UserRole(rs.getString(1)));
            }
        }
        return result;
    }

    /**
     * Stores a workflow authentication token.
     *
     * @param token the token
     * @throws SQLException if the user database fails, e.g. when the token's user has a token of the same name
     */
    public void addWorkflowToken(final WorkflowToken token) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO workflow_tokens "
            + "(id, name, user_name, workflow, created, usage_type, token) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, token.getTokenId().toString());
            ps.setString(2, token.getTokenName());
            ps.setString(3, token.getUserName());
            ps.setString(4, token.getWorkflowPath());
            ps.setTimestamp(5, Timestamp.from(token.getCreated().toInstant()));
            ps.setString(6, token.usageType());
            ps.setString(7, token.getToken());
            ps.executeUpdate();
        }
    }

    /**
     * @param user a user's name, <code>null</code> for all users
     * @param workflow a workflow's path, <code>null</code> for all workflows
     * @return the workflow authentication tokens of the user for the workflow, oldest first
     * @throws SQLException if the user database fails
     */
    public List<WorkflowToken> getWorkflowTokens(final String user, final String workflow) throws SQLException {
        return selectTokens("user_name = COALESCE(?, user_name) AND workflow = COALESCE(?, workflow)", user, workflow);
    }

    /**
     * @param id a token's id
     * @return the workflow authentication token, if it exists (until it is revoked)
     * @throws SQLException if the user database fails
     */
    public Optional<WorkflowToken> getWorkflowToken(final UUID id) throws SQLException {
        return selectTokens("id = ?", id.toString()).stream().findFirst();
    }

    /**
     * @param id a token's id
     * @param name the token's new name
     * @throws SQLException if the user database fails, e.g. when the token's user has a token of that name
     */
    public void renameWorkflowToken(final UUID id, final String name) throws SQLException {
        update("UPDATE workflow_tokens SET name = ? WHERE id = ?", name, id.toString());
    }

    /**
     * Revokes a workflow authentication token.
     *
     * @param id the token's id
     * @throws SQLException if the user database fails
     */
    public void deleteWorkflowToken(final UUID id) throws SQLException {
        update("DELETE FROM workflow_tokens WHERE id = ?", id.toString());
    }

    private List<WorkflowToken> selectTokens(final String condition, final String... values) throws SQLException {
        final List<WorkflowToken> result = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("SELECT name, token, user_name, "
            + "workflow, created, id, usage_type FROM workflow_tokens WHERE " + condition + " ORDER BY created")) {
            bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(WorkflowToken.builder().tokenName(rs.getString(1)).token(rs.getString(2))
                        .user(rs.getString(3)).workflow(rs.getString(4)).created(rs.getTimestamp(5))
                        .tokenId(UUID.fromString(rs.getString(6))).usageType(rs.getString(7)).build());
                }
            }
        }
        return result;
    }

    private void update(final String sql, final String... values) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, values);
            ps.executeUpdate();
        }
    }

    private static void bind(final PreparedStatement ps, final String... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
    }

    private List<User> selectUsers(final String sql, final String value) throws SQLException {
        final Map<String, List<UserRole>> users = new LinkedHashMap<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (value != null) {
                ps.setString(1, value);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final List<UserRole> roles = users.computeIfAbsent(rs.getString(1), n -> new ArrayList<>());
                    if (rs.getString(2) != null) {
                        roles.add(new UserRole(rs.getString(2)));
                    }
                }
            }
        }
        final List<User> result = new ArrayList<>();
        users.forEach((n, r) -> result.add(new User(n, r)));
        return result;
    }
}

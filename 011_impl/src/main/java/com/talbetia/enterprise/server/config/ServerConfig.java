package com.talbetia.enterprise.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server's settings, read from the settings file <code>server.config</code> shipped with the server; a Java
 * system property of the same name overrides each key.
 */
public final class ServerConfig {

    /** Name of the settings file on the class path. */
    public static final String SETTINGS_FILE = "server.config";

    private final Map<String, String> m_settings = new TreeMap<>();

    private ServerConfig(final Properties props) {
        for (String key : props.stringPropertyNames()) {
            m_settings.put(key, System.getProperty(key, props.getProperty(key)).trim());
        }
    }

    /**
     * Reads the settings file shipped with the server, with system properties overriding its keys.
     *
     * @return the settings
     * @throws IOException if the file cannot be read
     */
    public static ServerConfig load() throws IOException {
        final Properties props = new Properties();
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IOException("Settings file '" + SETTINGS_FILE + "' not found");
            }
            props.load(in);
        }
        return new ServerConfig(props);
    }

    /**
     * @param key a setting's name
     * @return its value, empty if it is not set
     */
    public String get(final String key) {
        return m_settings.getOrDefault(key, "");
    }

    /**
     * @return all settings
     */
    public Map<String, String> getConfigMap() {
        return new TreeMap<>(m_settings);
    }

    /**
     * @return the HTTP port
     */
    public int getPort() {
        return Integer.parseInt(get("server.port"));
    }

    /**
     * @return the context path of the web application (e.g. <code>/knime</code>)
     */
    public String getContextPath() {
        return get("server.context_path");
    }

    /**
     * @return the folder for the server's data
     */
    public Path getDataRoot() {
        return Path.of(get("server.data_path")).toAbsolutePath();
    }

    /**
     * @return the repository root folder
     */
    public Path getRepositoryRoot() {
        final String repo = get("com.talbetia.server.repository_path");
        return repo.isEmpty() ? getDataRoot().resolve("repository") : Path.of(repo).toAbsolutePath();
    }

    /**
     * @return the folder for temporary files
     */
    public Path getTempRoot() {
        return getDataRoot().resolve("temp");
    }

    /**
     * @return the folder with the client profiles
     */
    public Path getClientProfilesRoot() {
        return getDataRoot().resolve("profiles");
    }

    /**
     * @return the maximum lifetime of a token in milliseconds
     */
    public long getMaxJWTLifetime() {
        return Long.parseLong(get("server.max_jwt_lifetime"));
    }

    /**
     * @return the default timeout for loading a job, in milliseconds
     */
    public long getDefaultJobLoadTimeout() {
        return Duration.parse(get("server.job_load_timeout")).toMillis();
    }

    /**
     * @return the default timeout for rendering a report, in milliseconds
     */
    public long getDefaultReportTimeout() {
        return Duration.parse(get("server.report_timeout")).toMillis();
    }

    /**
     * @return the default timeout for swapping a job, in milliseconds
     */
    public long getDefaultSwapTimeout() {
        return Duration.parse(get("server.swap_timeout")).toMillis();
    }

    /**
     * @return the mount id clients use for this server
     */
    public String getDefaultMountId() {
        return get("server.default_mount_id");
    }

    /**
     * @return the URI of the message broker, if one is configured
     */
    public Optional<URI> getMessageBrokerUri() {
        final String uri = get("server.message_broker_uri");
        return uri.isEmpty() ? Optional.empty() : Optional.of(URI.create(uri));
    }
}

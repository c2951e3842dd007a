package com.talbetia.enterprise.server.config;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The server's settings, read from the settings file <code>server.config</code> shipped with the server; a Java
 * system property of the same name overrides each key, giving its default. Changes made while the server runs are
 * written to <code>server.config</code> in the data folder, which overrides the defaults at the next start; they take
 * effect at once, except for the settings that the server reads at its start only.
 */
public final class ServerConfig {

    /** Name of the settings file on the class path. */
    public static final String SETTINGS_FILE = "server.config";

    /** The settings that the server reads at its start only. */
    private static final Set<String> START_KEYS = Set.of("server.port", "server.orb_port", "server.orb_address",
        "server.context_path", "server.data_path", "com.talbetia.server.repository_path",
        KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_USERS, KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_GROUP,
        "server.admin_user", "server.admin_password");

    private final Map<String, String> m_settings = new ConcurrentSkipListMap<>();

    private final Map<String, String> m_defaults = new TreeMap<>();

    private final Map<String, String> m_types = new HashMap<>();

    private final Map<String, String> m_descriptions = new HashMap<>();

    private final Properties m_changes = new Properties();

    private final Path m_file;

    private ServerConfig(final Properties props, final String text) throws IOException {
        for (String key : props.stringPropertyNames()) {
            final String value = props.getProperty(key).trim();
            m_defaults.put(key, System.getProperty(key, value).trim());
            m_types.put(key, value.matches("-?\\d+") ? "INTEGER" : value.matches("true|false") ? "BOOLEAN"
                : value.matches("PT?\\d.*") ? "DURATION" : "STRING");
        }
        m_file = Path.of(m_defaults.get("server.data_path")).toAbsolutePath().resolve(SETTINGS_FILE);
        if (Files.exists(m_file)) {
            try (InputStream in = Files.newInputStream(m_file)) {
                m_changes.load(in);
            }
        }
        for (String key : m_defaults.keySet()) {
            m_settings.put(key, getOption(key));
        }
        // the description of a key: the comment lines above it (or above the keys before it)
        String comment = "";
        boolean afterKey = false;
        for (String line : text.split("\\R")) {
            if (line.startsWith("#")) {
                comment = (afterKey ? "" : comment + " ") + line.substring(1).trim();
                afterKey = false;
            } else if (line.isBlank()) {
                comment = "";
            } else {
                m_descriptions.put(line.split("=", 2)[0].trim(), comment.trim());
                afterKey = true;
            }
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
        final byte[] text;
        try (InputStream in = ServerConfig.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IOException("Settings file '" + SETTINGS_FILE + "' not found");
            }
            text = in.readAllBytes();
        }
        props.load(new ByteArrayInputStream(text));
        return new ServerConfig(props, new String(text, StandardCharsets.ISO_8859_1));
    }

    /**
     * @return the value of each setting as it is configured (a change of a setting read at the start only takes
     *         effect after a restart)
     */
    public Map<String, String> getOptions() {
        final Map<String, String> options = new TreeMap<>();
        m_defaults.keySet().forEach(k -> options.put(k, getOption(k)));
        return options;
    }

    /**
     * @param key a setting's name
     * @return its configured value
     * @throws NoSuchElementException if there is no such setting
     */
    public synchronized String getOption(final String key) {
        return m_changes.getProperty(key, getDefault(key));
    }

    /**
     * @param key a setting's name
     * @return its default: the value in the shipped settings file or the system property of its name
     * @throws NoSuchElementException if there is no such setting
     */
    public String getDefault(final String key) {
        final String value = m_defaults.get(key);
        if (value == null) {
            throw new NoSuchElementException("No setting '" + key + "' exists");
        }
        return value;
    }

    /**
     * @param key a setting's name
     * @return the comment above it in the shipped settings file
     */
    public String getDescription(final String key) {
        return m_descriptions.get(key);
    }

    /**
     * @param key a setting's name
     * @return the type of its value as its value in the shipped settings file shows it: INTEGER, BOOLEAN, DURATION
     *         (ISO-8601) or STRING
     */
    public String getType(final String key) {
        return m_types.get(key);
    }

    /**
     * @param key a setting's name
     * @return whether a change takes effect only after a restart (the server reads the setting at its start only)
     */
    public boolean requiresRestart(final String key) {
        return START_KEYS.contains(key);
    }

    /**
     * Changes settings and writes the changes to the settings file in the data folder; they take effect at once,
     * except for those that require a restart.
     *
     * @param values the new values by name
     * @param reset whether the settings not given go back to their defaults (else they keep their values)
     * @throws NoSuchElementException if a setting does not exist
     * @throws IllegalArgumentException if a value is not of its setting's type
     * @throws IOException if the file cannot be written
     */
    public synchronized void update(final Map<String, String> values, final boolean reset) throws IOException {
        values.forEach(this::check);
        if (reset) {
            m_changes.clear();
        }
        m_changes.putAll(values);
        Files.createDirectories(m_file.getParent());
        try (OutputStream out = Files.newOutputStream(m_file)) {
            m_changes.store(out, "Settings changed while the server ran; they override the shipped settings file");
        }
        for (String key : m_defaults.keySet()) {
            if (!requiresRestart(key)) {
                m_settings.put(key, getOption(key));
            }
        }
    }

    private void check(final String key, final String value) {
        getDefault(key);
        final String type = getType(key);
        try {
            if ("INTEGER".equals(type)) {
                Long.parseLong(value);
            } else if ("DURATION".equals(type)) {
                Duration.parse(value);
            } else if ("BOOLEAN".equals(type) && !value.matches("true|false")) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("'" + value + "' is no " + type + " value for '" + key + "'", ex);
        }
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

/*
 * Stand-in for a Hub, a server outside the project that can't be had: a small working replacement over a folder on
 * disk, answering only what the hub.space file-handling connector asks for. Folders directly in the folder are
 * accounts, the folders in those are spaces; a space's versions are the folders <space>/.versions/<number>. Every
 * item's id is "*" and its path, Base64-encoded ({@link #idOf(String)}).
 */
package com.talbetia.enterprise.stubs.hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talbetia.enterprise.server.mason.jackson.Views;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup.WorkflowGroupBuilder;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * A Hub's REST API below <code>/knime/rest</code>: <code>GET v4/repository/{path or id}</code> (an item with its
 * children), <code>GET v4/repository/{path}:data</code> (a data file), both with <code>?spaceVersion=</code>, and
 * <code>GET /spaces/{id}/versions</code>. Requests must carry the given <code>Authorization</code> header.
 */
public final class HubServer implements AutoCloseable {

    private static final String REPOSITORY = "/knime/rest/v4/repository/";

    private static final String DATA = ":data";

    private static final String VERSIONS = ".versions";

    private final Path m_root;

    private final String m_authorization;

    private final HttpServer m_server;

    private final ExecutorService m_executor = Executors.newCachedThreadPool();

    private final ObjectMapper m_mapper = ObjectMapperUtil.getInstance().getObjectMapper();

    private HubServer(final Path root, final int port, final String authorization) throws IOException {
        m_root = root.toAbsolutePath().normalize();
        m_authorization = authorization;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.setExecutor(m_executor);
        m_server.start();
    }

    /**
     * Starts the Hub on localhost.
     *
     * @param root the folder of the accounts
     * @param port the port, 0 for a free one
     * @param authorization the value of the <code>Authorization</code> header that requests must carry
     * @return the started Hub
     * @throws IOException if the port cannot be had
     */
    public static HubServer start(final Path root, final int port, final String authorization) throws IOException {
        return new HubServer(root, port, authorization);
    }

    /**
     * Starts the Hub until the process ends.
     *
     * @param args the folder, the port and the value of the <code>Authorization</code> header
     * @throws IOException if the port cannot be had
     */
    public static void main(final String[] args) throws IOException {
        final HubServer hub = start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Hub at http://localhost:" + hub.getPort() + "/knime/rest");
    }

    /** @return the port */
    public int getPort() {
        return m_server.getAddress().getPort();
    }

    /**
     * @param path the path of an item, e.g. <code>/account/space</code>
     * @return its id
     */
    public static String idOf(final String path) {
        return "*" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String uri = exchange.getRequestURI().getPath();
            if (!m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "Not signed in".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "The Hub's stand-in only reads".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (uri.startsWith("/spaces/") && uri.endsWith("/versions")) {
                sendVersions(exchange, uri.substring(8, uri.length() - 9));
            } else if (uri.startsWith(REPOSITORY)) {
                sendItem(exchange, uri.substring(REPOSITORY.length() - 1), versionOf(exchange));
            } else {
                send(exchange, 404, null, null);
            }
        }
    }

    private void sendItem(final HttpExchange exchange, final String pathOrId, final String version)
        throws IOException {
        final boolean data = pathOrId.endsWith(DATA);
        final String item = data ? pathOrId.substring(0, pathOrId.length() - DATA.length()) : pathOrId;
        final String path = item.startsWith("/*") ? pathOf(item.substring(1)) : ("/" + item.replaceAll("^/+|/+$", ""));
        final Path file = resolve(path, version);
        if ((file == null) || !Files.exists(file) || (data && !Files.isRegularFile(file))) {
            send(exchange, 404, ("No item at '" + pathOrId + "'").getBytes(StandardCharsets.UTF_8), "text/plain");
        } else if (data) {
            send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
        } else {
            send(exchange, 200, m_mapper.writerWithView(Views.Complete.class).writeValueAsBytes(item(path, file, true)),
                "application/json");
        }
    }

    private void sendVersions(final HttpExchange exchange, final String id) throws IOException {
        final String path = pathOf(id);
        final Path space = resolve(path, null);
        if ((space == null) || !Files.isDirectory(space) || (depth(path) != 2)) {
            send(exchange, 404, ("No space of id '" + id + "'").getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        final List<Map<String, Object>> versions = new ArrayList<>();
        for (Path v : list(space.resolve(VERSIONS))) {
            versions.add(Map.of("version", Integer.parseInt(v.getFileName().toString()), "title",
                "Version " + v.getFileName(), "author", path.split("/")[1], "createdOn", modified(v).toString()));
        }
        send(exchange, 200, m_mapper.writeValueAsBytes(Map.of("versions", versions)), "application/json");
    }

    /** The item at a path, a workflow (a folder holding workflow.knime), group, space or data file. */
    private RepositoryItem item(final String path, final Path file, final boolean withChildren) throws IOException {
        final String owner = depth(path) > 0 ? path.split("/")[1] : "hub";
        if (Files.isRegularFile(file)) {
            return Data.builder(path, Files.size(file)).owner(owner).itemId(idOf(path)).lastUploadedOn(modified(file))
                .build();
        } else if (Files.exists(file.resolve("workflow.knime"))) {
            return Workflow.builder(path).owner(owner).itemId(idOf(path)).lastUploadedOn(modified(file)).build();
        }
        final WorkflowGroupBuilder<?> group = depth(path) == 2 ? Space.builder(path) : WorkflowGroup.builder(path);
        group.owner(owner).itemId(idOf(path));
        if (withChildren) {
            group.addNoChildren();
            for (Path child : list(file)) {
                group.addChild(item(path.replaceAll("/$", "") + "/" + child.getFileName(), child, false));
            }
        }
        return group.build();
    }

    /** The file of a path, in the given version of its space; <code>null</code> for no path, outside the folder. */
    private Path resolve(final String path, final String version) {
        if ((path == null) || ((version != null) && (depth(path) < 2))) {
            return null;
        }
        final Path file = m_root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(m_root)) {
            return null;
        }
        if (version == null) {
            return file;
        }
        final Path inSpace = m_root.relativize(file);
        final Path versionDir = m_root.resolve(inSpace.subpath(0, 2)).resolve(VERSIONS).resolve(version);
        return inSpace.getNameCount() > 2 ? versionDir.resolve(inSpace.subpath(2, inSpace.getNameCount()))
            : versionDir;
    }

    private static String versionOf(final HttpExchange exchange) {
        final String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("spaceVersion=")) {
                return URLDecoder.decode(param.substring(13), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The path of an id, <code>null</code> if it is none. */
    private static String pathOf(final String id) {
        try {
            final String path = new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
            return path.startsWith("/") ? path : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static int depth(final String path) {
        return (int)Stream.of(path.split("/")).filter(s -> !s.isEmpty()).count();
    }

    /** The entries of a folder but the hidden ones, by name; none if it is missing. */
    private static List<Path> list(final Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().toList();
        }
    }

    private static ZonedDateTime modified(final Path file) throws IOException {
        return Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC);
    }

    private static void send(final HttpExchange exchange, final int status, final byte[] body,
        final String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

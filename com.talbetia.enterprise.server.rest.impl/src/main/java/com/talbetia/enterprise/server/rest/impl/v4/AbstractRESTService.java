package com.talbetia.enterprise.server.rest.impl.v4;

import com.talbetia.enterprise.client.api.IServerContext.ClientType;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManager;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManagerImpl;
import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.rest.api.v4.Billboard;
import com.talbetia.enterprise.server.rest.impl.ServletUserRightsManager;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.knime.core.util.Version;

/** Base class for REST API implementations.
 */
public class AbstractRESTService {

    /** Default timeout for REST requests. */
    protected static final Duration TIMEOUT = Duration.ofSeconds(30);

    /** Logger instance for all REST services. */
    protected final Logger m_logger = Logger.getLogger(this.getClass().getName());
    /** Current user specific rights manager. */
    protected UserRightsManager m_userRightsManager;
    /** Client API version. */
    protected Version m_clientVersion;

    /** Current servlet request (from JAX-RS). */
    @Context
    protected HttpServletRequest m_servletRequest;

    /** Current base REST request (from JAX-RS). */
    @Context
    protected Request m_restRequest;

    /** Current URI parser and builder (from JAX-RS). */
    @Context
    protected UriInfo m_uriInfo;

    /** Current HTTP header parser (from JAX-RS). */
    @Context
    protected HttpHeaders m_httpHeaders;

    private final WorkflowJobManager m_noPermissionJobManager =
            ApplicationContext.getDefault().getService(WorkflowJobManager.class);

    /** The permission aware workflow manager instance. */
    protected PermissionAwareWorkflowJobManager m_jobManager;

    /** The repository manager instance. */
    protected final WorkflowRepositoryManager m_repositoryManager =
            ApplicationContext.getDefault().getService(WorkflowRepositoryManager.class);

    /** The server configuration. */
    protected final ServerConfig m_serverConfig = ApplicationContext.getDefault().getService(ServerConfig.class);

    /** Constructor to be used by JAX-RS. */
    protected AbstractRESTService() {
    }

    /**
     * Constructor to be used internally which inherits all members of the parent object.
     *
     * @param parent the parent service
     */
    protected AbstractRESTService(final AbstractRESTService parent) {
        m_clientVersion = parent.m_clientVersion;
        m_httpHeaders = parent.m_httpHeaders;
        m_jobManager = parent.m_jobManager;
        m_restRequest = parent.m_restRequest;
        m_servletRequest = parent.m_servletRequest;
        m_uriInfo = parent.m_uriInfo;
        m_userRightsManager = parent.m_userRightsManager;
    }

    /** Constructs the object based on the injected dependencies. */
    @PostConstruct
    public void postConstruct() {
        m_userRightsManager = new ServletUserRightsManager(m_servletRequest);
        m_jobManager =
                new PermissionAwareWorkflowJobManagerImpl(m_repositoryManager, m_noPermissionJobManager,
                        m_userRightsManager);

        Version clientVersion = new Version(0, 0, 0);
        try {
            final List<String> headers = m_httpHeaders.getRequestHeader("KNIME-API-Version");
            if (!CollectionUtils.isEmpty(headers)) {
                clientVersion = new Version(headers.get(0));
            } else {
                m_logger.log(Level.FINEST,
                    "Client from '" + m_servletRequest.getRemoteAddr() + "' did not send a version");
            }
        } catch (IllegalArgumentException ex) {
            m_logger.log(Level.SEVERE,
                "Could not parse client version from '" + m_servletRequest.getRemoteAddr() + ": " + ex.getMessage(),
                ex);
        }

        m_clientVersion = clientVersion;
    }

    /**
     * 将相关信息添加到当前HTTP响应构建器.
     *
     * @param builder 当前HTTP响应构建器 (mustn't be <code>null</code>)
     * @return 构建的HTTP响应构建器
     */
    protected final Response.ResponseBuilder addProfileLink(final ResponseBuilder builder) {
        return builder
            .header("Link", "<"
                + m_uriInfo.getBaseUriBuilder().path(Billboard.class)
                .path("_profile").path("knime-server-doc-v4.xml")
                .build().toString()
                    + ">;rel=\"profile\"")
            .header("KNIME-Is-Admin", m_userRightsManager.isAdmin());
    }

    /** Checks if the item exists, if the user may read or execute it and, for a bearer token without expiration,
     * if the token belongs to a known job.
     *
     * @param item the item to check (<code>null</code> throws a {@link NoSuchElementException})
     * @param path the path to the item
     * @throws PermissionException if the user has neither read nor execute rights or the token belongs to no known job
     */
    protected void checkRepositoryItem(final RepositoryCacheItem item, final String path) throws PermissionException {
        if (item == null) {
            throw new NoSuchElementException("'" + path + "' does not exist");
        } else {
            final Permission currentUserPerms = m_userRightsManager.getUserPermission(item, true);
            if (!currentUserPerms.can(Right.READ) && !currentUserPerms.can(Right.EXECUTE)) {
                throw new PermissionException(
                    "No access for user '" + m_userRightsManager.getUsername() + "' to item '" + path + "'");
            }

            final Optional<String> jwtHeader = getJwtHeader();
            if (jwtHeader.isPresent()) {
                String jwt = jwtHeader.get().trim().substring("Bearer ".length()).trim();
                int lastDotIndex = jwt.lastIndexOf('.');
                String jwtWoSignature = jwt.substring(0, lastDotIndex + 1);
                @SuppressWarnings("unchecked")
                Claims claims = ((Jwt<Header, Claims>)Jwts.parser().parse(jwtWoSignature)).getBody();

                // tokens without expiration are only accepted if they belong to a known job
                if ((claims.getExpiration() == null) && (!m_noPermissionJobManager.authTokenBelongsToJob(jwt))) {
                    throw new PermissionException("Access token is not associated with any known jobs, access rejected");
                }
            }
        }
    }

    private Optional<String> getJwtHeader() {
        final List<String> authHeaders =
                m_httpHeaders.getRequestHeader(HttpHeaders.AUTHORIZATION);
        return authHeaders != null ? authHeaders.stream().filter(v -> v.startsWith("Bearer ")).findAny() : Optional
                .empty();
    }

    /**
     * If authenticated, this method provides the user's password.
     *
     * @return Optional containing the user's password, or an empty optional if there is no authentication
     */
    protected final Optional<String> getUserPassword() {
        final List<String> authHeaders = m_httpHeaders.getRequestHeader(HttpHeaders.AUTHORIZATION);

        if (authHeaders != null) {
            for (String header : authHeaders) {
                if (header.startsWith("Basic ")) {
                    String base64 = header.substring("Basic ".length());
                    String decoded = new String(Base64.getDecoder().decode(base64), Charset.forName("UTF-8"));

                    int index = decoded.indexOf(':');

                    if (index >= 0) {
                        String user = decoded.substring(0, index);
                        if ((m_servletRequest.getUserPrincipal() != null)
                            && user.equals(m_servletRequest.getUserPrincipal().getName())) {
                            return Optional.of(decoded.substring(index + 1));
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Makes the user's default credentials (name + password) available.
     *
     * @return the default credentials of the current user, mapped by their name (possibly empty)
     */
    protected final Map<String, WorkflowCredentials> getSystemDefaultCredentials() {
        Optional<String> password = getUserPassword();

        if (password.isPresent()) {
            WorkflowCredentials cred =
                    new WorkflowCredentials("knime.system.default", m_userRightsManager.getUsername(), password.get());
            return Collections.singletonMap(cred.getName(), cred);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Checks the {@code If-Modified-Since} or {@code If-None-Match} header field to see if the {@code RepositoryNode}
     * has been modified. If no such precondition is evaluated to true, then the function will create and return a
     * {@code ResponseBuilder} initialized with the HTTP 304 (Not Modified) response code. Otherwise, {@code null} is
     * returned.
     *
     * @param item a repository tree node
     * @return {@code null} if the precondition evaluated to true. Otherwise a {@code ResponseBuilder} initialized with
     *         the HTTP 304 (Not Modified) response code is returned
     */
    protected final ResponseBuilder checkPrecondition(final RepositoryCacheItem item) {
        final EntityTag eTag = new EntityTag(Long.toHexString(m_repositoryManager.getLastTreeUpdate()));

        final ZonedDateTime lastModifiedZDT = getLastModifiedDate(item);
        if (lastModifiedZDT != null) {
            return m_restRequest.evaluatePreconditions(Date.from(lastModifiedZDT.toInstant()), eTag);
        } else {
            return m_restRequest.evaluatePreconditions(eTag);
        }
    }

    /**
     * Sets the headers {@code Last-Modified} and {@code ETag} to the given item's last modification date and the
     * time of the last repository tree update, respectively.
     *
     * @param item a repository tree node
     * @param builder the response builder to add the headers to
     * @return a response builder for the specified item with headers for last-modified date and entity tag
     */
    protected final ResponseBuilder addConditionalHeaders(final RepositoryCacheItem item,
            final ResponseBuilder builder) {
        final ZonedDateTime lastModifiedZDT = getLastModifiedDate(item);
        if (lastModifiedZDT != null) {
            builder.lastModified(Date.from(lastModifiedZDT.toInstant()));
        }

        final EntityTag eTag = new EntityTag(Long.toHexString(m_repositoryManager.getLastTreeUpdate()));

        return builder.tag(eTag);
    }

    private ZonedDateTime getLastModifiedDate(final RepositoryCacheItem item) {
        if (item.getMetaInfo() == null) {
            return null;
        }

        ZonedDateTime lastModified = item.getMetaInfo().getLastUploaded();
        if (item instanceof RepositoryCacheWorkflowGroupItem) {
            for (RepositoryCacheItem childItem : item.getChildren()) {
                final ZonedDateTime childLastModified = getLastModifiedDate(childItem);
                if ((childLastModified != null) && (childLastModified.isAfter(lastModified))) {
                    lastModified = childLastModified;
                }
            }
        }

        return lastModified;
    }

    /**
     * @return a new builder for the JSON Web Token (Authorization Token) prefilled with authentication specific data
     */
    protected final JwtBuilder getAuthTokenBuilder() {
        final JwtBuilder jwtBuilder = (JwtBuilder)m_servletRequest.getAttribute("com.talbetia.enterprise.server.JWTBuilder");
        if (jwtBuilder == null) {
            throw new IllegalStateException(
                "No JWT builder found in request; maybe the KNIME authentication module is outdated"
                    + " or not configured correctly?");
        }
        return jwtBuilder.claim("salt", Long.toHexString(new SecureRandom().nextLong()));
    }

    /**
     * Applies the (optional) job filter of a job listing: a comma-separated list of job states; only jobs in one of
     * them are kept.
     *
     * @param jobs the jobs
     * @param filter the filter, <code>null</code> or empty to keep all jobs
     * @return the jobs that pass the filter
     */
    protected static Collection<WorkflowInstance> filterByState(final Collection<WorkflowInstance> jobs,
        final String filter) {
        if ((filter == null) || filter.isBlank()) {
            return jobs;
        }
        final List<WorkflowState> states = Arrays.stream(filter.split(",")).map(String::trim)
            .map(WorkflowState::valueOf).collect(Collectors.toList());
        return jobs.stream().filter(wi -> wi.readLocked(v -> states.contains(v.getState())))
            .collect(Collectors.toList());
    }

    /**
     * Returns the type of client as stored in the request attributes.
     *
     * @return an optional client type, empty if the request carries none
     */
    protected final Optional<ClientType> getClientType() {
        return Optional.ofNullable((ClientType)m_servletRequest.getAttribute("X-KNIME-Client-Type"));
    }
}

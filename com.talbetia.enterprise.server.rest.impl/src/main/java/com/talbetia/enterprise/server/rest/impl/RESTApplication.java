/*
 * Registers the JAX-RS resources and providers served under /rest by scanning three package
 * prefixes when the application is constructed. Concrete types annotated with @Path become
 * per-request classes, and each concrete type annotated with @Provider is instantiated once as a
 * singleton. The constructor then installs a log filter on one container logger and builds the
 * OpenAPI context around this application. The context is built last, so both sets are already
 * filled when the application is handed to it, and getClasses and getSingletons expose those same
 * sets read-only.
 */
package com.talbetia.enterprise.server.rest.impl;

import com.talbetia.enterprise.server.rest.ClientAbortLogFilter;

import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.reflections.Reflections;

/** An RESTful WebApplication using the reflections library to dynamically find the REST classes.
 *
 */
@ApplicationPath("/rest")
public class RESTApplication extends Application {

    /** Root path for the REST services. */
    public static final String REST_ROOT_PATH = "/rest";
    /**
     * Resource classes the container instantiates itself for each request; only the constructor
     * adds to this set.
     */
    private final Set<Class<?>> m_perRequestClasses = new HashSet<Class<?>>();
    /**
     * One shared instance per provider class, created with its no-argument constructor and reused
     * for every request.
     */
    private final Set<Object> m_singletons = new HashSet<Object>();
    /**
     * Holds strong references to the configured loggers, because java.util.logging may
     * garbage-collect an unreferenced logger and its filter would be lost with it.
     */
    private final List<Logger> m_configuredLoggers = new ArrayList<Logger>();

    /** Creates the object, uses reflections to find and load the REST classes (per request and singletons). */
    public RESTApplication() throws InstantiationException, IllegalAccessException {
        // Only classes under these three prefixes are found, so a resource or provider in any
        // other package is never registered.
        Reflections ref =
                new Reflections(
                        "com.talbetia.enterprise.server.rest", "com.talbetia.enterprise.server.pmml",
                        "com.talbetia.enterprise.gateway.rest");

        Set<Class<?>> pathClasses = ref.getTypesAnnotatedWith(Path.class);
        for (Iterator<Class<?>> pathClassIterator = pathClasses.iterator(); pathClassIterator.hasNext();) {
            Class<?> cl = pathClassIterator.next();
            int flags = cl.getModifiers();
            // Abstract classes and interfaces are skipped because the container cannot instantiate
            // them.
            if (!Modifier.isAbstract(flags) && !Modifier.isInterface(flags)) {
                m_perRequestClasses.add(cl);
            }
        }

        Set<Class<?>> singletonClasses = new HashSet<Class<?>>();
        singletonClasses.addAll(ref.getTypesAnnotatedWith(Provider.class));
        for (Iterator<Class<?>> singletonClassIterator = singletonClasses.iterator(); singletonClassIterator
                .hasNext();) {
            Class<?> cl = singletonClassIterator.next();
            int flags = cl.getModifiers();
            if (!Modifier.isAbstract(flags) && !Modifier.isInterface(flags)) {
                // Requires an accessible no-argument constructor; a failure here propagates and
                // aborts construction of the whole application.
                m_singletons.add(cl.newInstance());
            }
        }

        addLoggerFilters();

        addOpenApiDefinition();

    }

    private void addLoggerFilters() {
        // mutes errors logged when the client closes the connection too early
        Logger log = Logger.getLogger("org.apache.cxf.phase.PhaseInterceptorChain");
        // From here on, ClientAbortLogFilter decides which records from this logger get published.
        log.setFilter(new ClientAbortLogFilter());
        m_configuredLoggers.add(log);
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Read-only view, so callers cannot change the registration after construction.
        return Collections.unmodifiableSet(m_perRequestClasses);
    }

    @Override
    public Set<Object> getSingletons() {
        return Collections.unmodifiableSet(m_singletons);
    }

    /**
     * 将OpenAPI服务的API定义添加到应用程序中.
     */
    private void addOpenApiDefinition() {
        final OpenAPI oas = new OpenAPI();
        // Only the info block, a server entry with a relative URL and the tag list are set by
        // hand; the operations come from scanning resources.
        final Info info = new Info().version("v4").title("KNIME Server REST API")
            .description("RESTful services for the KNIME server.")
            .contact(new Contact().name("KNIME Support").email("support@vendor.example").url("http://www.vendor.example"));
        oas.info(info);

        final Server server = new Server().description("KNIME Server").url("/knime");
        oas.addServersItem(server);

        oas.addTagsItem(new Tag().name("Information").description("获取关于服务器或可用资源的信息。"));
        oas.addTagsItem(new Tag().name("Repository").description("与KNIME服务器存储库(Repository)相关的请求。"));
        oas.addTagsItem(new Tag().name("Jobs").description("与 KNIME jobs 相关的请求."));
        oas.addTagsItem(new Tag().name("Scheduled Jobs").description("与 KNIME scheduled jobs 相关的请求."));
        oas.addTagsItem(new Tag().name("Session").description("与当前会话信息相关的请求."));
        oas.addTagsItem(new Tag().name("Admin").description("与管理任务有关的请求."));
        oas.addTagsItem(new Tag().name("Node Recommendations").description("与节点建议有关的请求."));
        oas.addTagsItem(new Tag().name("Licenses").description("与KNIME许可证相关的请求."));
        oas.addTagsItem(new Tag().name("Profiles").description("与KNIME Analytics Platform客户端配置有关的请求."));
        oas.addTagsItem(new Tag().name("Trash").description("与存储在KNIME垃圾箱中的项目相关的请求."));

        // Resource scanning for the specification is limited to the api package, not to the three
        // packages used for registration.
        final SwaggerConfiguration oasConfig = new SwaggerConfiguration().openAPI(oas)
            .readAllResources(false)
            .resourcePackages(Stream.of("com.talbetia.enterprise.server.rest.api").collect(Collectors.toSet()));

        try {
            // buildContext(true) initialises the context immediately, and a configuration error is
            // rethrown unchecked so construction fails.
            new JaxrsOpenApiContextBuilder().application(this).openApiConfiguration(oasConfig).buildContext(true);
        } catch (OpenApiConfigurationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}

package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.configuration.Configuration;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * Implementation of {@link Configuration}: the current values of a workflow's input parameters by parameter name (as
 * a job's configuration takes them), read from a job of the workflow that is loaded for it and discarded.
 */
public class ConfigurationImpl extends AbstractRESTService implements Configuration {

    private final WorkflowJobManager m_jobs = ApplicationContext.getDefault().getService(WorkflowJobManager.class);

    /** Constructor to be used by JAX-RS. */
    public ConfigurationImpl() {
    }

    /** @param parent the service whose request this one answers */
    ConfigurationImpl(final AbstractRESTService parent) {
        super(parent);
    }

    /** {@inheritDoc} */
    @Override
    public Response getConfiguration(final String path)
        throws NoSuchElementException, PermissionException, IOException {
        final Map<String, Object> configuration = new LinkedHashMap<>();
        // as a job's execute template: the values that are JSON or strings; a resource is not set by a configuration
        readInputParameters(path, null).forEach((name, data) -> {
            if ((data.getJSONValue() != null) || (data.getStringValue() != null)) {
                configuration.put(name, data.getJSONValue() != null ? data.getJSONValue() : data.getStringValue());
            }
        });
        return addProfileLink(Response.ok(configuration)).build();
    }

    /**
     * Loads the workflow as a job of the current user (who needs to be able to read it), reads its input parameters
     * from the executor and discards the job.
     *
     * @param path the workflow's path
     * @param descriptions takes the descriptions of the input parameters by name from the workflow's OpenAPI input
     *            parameters file, if it has one; <code>null</code> if they are not needed
     * @return the input parameters by name
     * @throws PermissionException if the user may neither read nor execute the workflow
     * @throws IOException if the workflow cannot be loaded or its description file read
     */
    Map<String, ExternalNodeData> readInputParameters(final String path, final Map<String, JsonNode> descriptions)
        throws PermissionException, IOException {
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem item = view.find(path);
            checkRepositoryItem(item, path);
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new IllegalArgumentException("'" + item.getFullPath() + "' is not a workflow");
            }
            if (descriptions != null) {
                try {
                    OpenAPIImpl.readInputParameters((RepositoryCacheWorkflowItem)item, view).path("properties")
                        .fields().forEachRemaining(e -> descriptions.put(e.getKey(), e.getValue()));
                } catch (NoSuchElementException ex) {
                    // the workflow has no description of its input parameters
                }
            }
        }
        try {
            final WorkflowInstance wi = m_jobs.loadWorkflow("/" + path, m_userRightsManager.getUsername(),
                getSystemDefaultCredentials(), getAuthTokenBuilder().compact(), WorkflowExecutionMode.REGULAR, false,
                Duration.ofMillis(m_serverConfig.getDefaultJobLoadTimeout()), null, false);
            try {
                return wi.readLocked(ReadOnlyWorkflowInstanceView::getInputParameters);
            } finally {
                m_jobs.discard(wi.getID());
            }
        } catch (ExecutorException | TimeoutException ex) {
            throw new IOException("The input parameters of '" + path + "' could not be read: " + ex.getMessage(), ex);
        }
    }
}

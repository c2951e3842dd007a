/*
 * Shared helpers for the job REST endpoints, which turn request input into per-key
 * ExternalNodeData, run a job, and build the response. Input arrives either as JSON maps, as
 * query-style multivalued maps, or as a multipart body that is streamed part by part against the
 * job's declared input parameters. The execute variants set input, optionally reset, and run the
 * job synchronously or asynchronously through the shared job manager. After execution, the
 * response is either a rendered report or a translated job description with a profile link, and
 * the one-shot path discards the job once that response is built.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.json.JsonValue;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Abstract class for all implementations of Job related REST operations which provides some utility methods.
 */
abstract class AbstractJobService extends AbstractRESTService {

    /**
     * Wraps each JSON value in an ExternalNodeData whose id matches its map key.
     */
    protected static Map<String, ExternalNodeData> convertInputMap(final Map<String, JsonValue> inputData) {
        // A request without a body carries no map: it stands for the interfaces' declared default "{}", which
        // JAX-RS applies to parameters only, not to the entity.
        if (inputData == null) {
            return Collections.emptyMap();
        }
        return inputData.entrySet().stream().collect(
           Collectors.toMap(e -> e.getKey(), e -> ExternalNodeData.builder(e.getKey()).jsonValue(e.getValue()).build()));
    }


    /**
     * Method to get a workflow job with HATEOAS approach.
     *
     * @param wi The workflow instance to be translated to a workflow job.
     * @return a workflow job wrapped in a response object.
     */
    protected Response getSingleJobAsMason(final WorkflowInstance wi) {
        // The view is opened in try-with-resources, so it is closed once the job has been
        // translated.
        try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            // The ETag is the hex form of the last activity counter, e.g. counter 255 gives "ff",
            // so any job activity changes the tag.
            final EntityTag eTag = new EntityTag(Long.toHexString(view.getLastActivityTime().getCounter()));

            // A non-null builder means the client's conditional headers already decide the reply
            // (for example 304 Not Modified), so no job body is built.
            Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
            responseBuilder = addProfileLink(Response.ok().tag(eTag));
            final WorkflowJob.JobBuilder jobBuilder =
                    new JobTranslator(m_uriInfo, m_userRightsManager)//
                        .translateJob(view, false)//
                        .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);//
            return responseBuilder.entity(jobBuilder.build()).build();
        }
    }

    /**
     * Runs a job with input already converted to a map. Note the order: the optional reset runs
     * before the input is set. In async mode the timeout is ignored, and the returned instance is
     * the one looked up before execution.
     */
    protected WorkflowInstance execute(final UUID uuid, final boolean resetBeforeExecution, final boolean async,
        final Map<String, ExternalNodeData> input, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        if (resetBeforeExecution) {
            m_jobManager.reset(uuid);
        }
        m_jobManager.setInput(uuid, input);
        if (async) {
            m_jobManager.asyncExec(uuid);
        } else {
            m_jobManager.syncExec(uuid, timeout);
        }

        return wi;
    }

    /**
     * Runs a job whose input comes from a multipart request body. Here the input is set before the
     * optional reset. If the body is empty and not chunked, an empty input map is passed to
     * setInput.
     */
    protected WorkflowInstance execute(final UUID uuid, final boolean resetBeforeExecution, final boolean async,
        final Duration timeout)
        throws PermissionException, ExecutorException, IOException, TimeoutException {

        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        try {

            final Map<String, ExternalNodeData> currentInputData = new HashMap<>();

            // A chunked request has no known content length, so the Transfer-Encoding header is
            // checked as well.
            if (m_servletRequest.getContentLength() > 0
                    || "chunked".equals(m_servletRequest.getHeader("Transfer-Encoding"))) {
                // The job's declared input parameters are read under the read lock and tell
                // processResource how to interpret each uploaded part.
                final Map<String, ExternalNodeData> inputDataTemplate =
                    wi.readLocked(view -> view.getInputParameters());
                // process file parts
                final ServletFileUpload upload = new ServletFileUpload();
                // The streaming iterator yields parts in body order, and each part's stream is
                // consumed in processResource before the next part is requested.
                final FileItemIterator iter = upload.getItemIterator(m_servletRequest);
                while (iter.hasNext()) {
                    final FileItemStream item = iter.next();
                    processResource(uuid, inputDataTemplate, currentInputData, item);
                }
            }
            m_jobManager.setInput(uuid, currentInputData);
            if (resetBeforeExecution) {
                m_jobManager.reset(uuid);
            }
            if (async) {
                m_jobManager.asyncExec(uuid);
            } else {
                m_jobManager.syncExec(uuid, timeout);
            }

            return wi;
        } catch (final FileUploadException ex) {
            // Upload parsing errors are rethrown as IOException to fit this method's declared
            // exceptions.
            throw new IOException(ex);
        }
    }

    /**
     * Interprets one multipart part by looking up its field name in the template. Resource-type
     * inputs are streamed straight to the job manager under the uploaded filename, and they are
     * not added to currentInputData. Every other part is read fully as UTF-8 and stored as parsed
     * JSON when the template holds a JSON value, otherwise as a plain string.
     */
    private void processResource(final UUID uuid, final Map<String, ExternalNodeData> inputDataTemplate,
        final Map<String, ExternalNodeData> currentInputData, final FileItemStream item)
        throws ExecutorException, PermissionException, IOException, TimeoutException {
        final String inputId = item.getFieldName();
        final String filename = item.getName();
        final ExternalNodeData extData = ExternalNodeData.getData(inputDataTemplate, inputId);

        try (final InputStream stream = item.openStream()) {
            if (extData.getResource() != null) {

                m_jobManager.setInput(uuid, inputId, filename, stream);

            } else {
                final String value = IOUtils.toString(stream, "UTF-8");
                if (extData.getJSONValue() != null) {
                    JsonValue json = parseJsonString(inputId, value);
                    currentInputData.put(inputId, ExternalNodeData.builder(inputId).jsonValue(json).build());
                } else {
                    currentInputData.put(inputId, ExternalNodeData.builder(inputId).stringValue(value).build());
                }
            }
        }
    }

    /**
     * Parses the text as JSON first. If that fails, it wraps the text in quotes and parses it as a
     * JSON string. For example, {"a":1} becomes an object, 42 becomes a number, and hello becomes
     * the string "hello". Text with unescaped quotes, such as say "hi", fails both attempts and
     * raises IllegalArgumentException.
     */
    protected static JsonValue parseJsonString(final String key, final String jsonString){
        try {
            return Util.readJson(jsonString);
        } catch (final IOException e) {
            try{
                return Util.readJson("\"" + jsonString + "\"");
            } catch(final IOException ex){
                throw new IllegalArgumentException("Invalid parameter passed in request. Key: '" + key + "' Value: '"
                    + jsonString + "'");
            }
        }
    }

    protected String getCurrentPageFromManager(final UUID uuid, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        try {
            return m_jobManager.getCurrentPage(uuid, timeout);
        } catch (final ExecutorException ex) {
            // The manager signals a missing wizard page only through its message text, so that
            // message is turned into NoSuchElementException. Any other executor error is rethrown
            // unchanged.
            if (StringUtils.contains(ex.getMessage(), "No current wizard page")) {
                throw new NoSuchElementException(ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Returns a rendered report only when a format is given, the job is a report job, and its
     * state is EXECUTED. In every other case it returns the job description translated with the
     * second flag set to true. The write view stays open while the report is rendered.
     */
    protected Response createReportIfExists(final WorkflowInstance wi, final String format, final Duration timeout)
        throws IllegalRequestException, ExecutorException, PermissionException, TimeoutException {
        try (ReadWriteWorkflowInstanceView view = wi.openWriteView()) {
            if ((format != null) && view.isReportFlowJob() && view.getState().equals(WorkflowState.EXECUTED)) {
                final RptOutputFormat reportFormat;
                try {
                    // valueOf needs the exact enum constant name (it is case-sensitive), and any
                    // other name becomes an IllegalRequestException.
                    reportFormat = RptOutputFormat.valueOf(format);
                } catch (final IllegalArgumentException ex) {
                    throw new IllegalRequestException("Unsupported report format: " + format);
                }

                // The download is named report.<extension> for the chosen format and carries that
                // format's MIME type.
                final ResponseBuilder responseBuilder =
                        addProfileLink(Response.ok().type(reportFormat.getMimeType()).header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + "report." + reportFormat.getExtension() + "\""));
                final byte[] contents = m_jobManager.renderReport(wi.getID(), reportFormat, timeout);
                return responseBuilder.entity(contents).build();
            }
            ResponseBuilder responseBuilder = addProfileLink(Response.ok());
            final WorkflowJob.JobBuilder jobBuilder =
                    new JobTranslator(m_uriInfo, m_userRightsManager)//
                        .translateJob(view, true);
            return responseBuilder.entity(jobBuilder.build()).build();
        }
    }


    /**
     * Loads the workflow, runs it synchronously with the given input, and returns its report or
     * description. A negative timeout selects the defaults: load and report timeouts from server
     * config and 10 minutes for execution. Otherwise the same value applies to all three, so
     * timeout=5000 gives each step 5 seconds.
     */
    protected Response executeJobWithInputParams(final String workflowPath, final Map<String, ExternalNodeData> input,
        final String format, final boolean resetBeforeExecution, final boolean usePool, final long timeout)
        throws PermissionException, ExecutorException, NoSuchElementException, WrongTypeException, IOException,
        IllegalRequestException, TimeoutException, InterruptedException {

        final String authToken = getAuthTokenBuilder().compact();
        final Duration loadTimeout = Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultJobLoadTimeout() :
            timeout);

        // The workflow path is made absolute by prefixing "/".
        final WorkflowInstance wi = m_jobManager.loadWorkflow("/" + workflowPath, getSystemDefaultCredentials(),
                authToken, WorkflowExecutionMode.REGULAR, usePool, loadTimeout);

        final Duration executionTimeout =
            (timeout < 0) ? Duration.ofMinutes(10L) :
                Duration.ofMillis(timeout);
        final Duration reportTimeout = Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultReportTimeout() :
             timeout);

        try {
            execute(wi.getID(), resetBeforeExecution, false, input, executionTimeout);
            // The response is fully built inside createReportIfExists, including the rendered
            // report bytes, before the finally block discards the job.
            return createReportIfExists(wi, format, reportTimeout);
        } finally {
            // The job is discarded whether execution succeeds or fails, so this one-shot call
            // leaves no job behind.
            m_jobManager.discard(wi.getID());

        }
    }


    /**
     * Only the first value of each key is used. For example, x=1&x=2 yields x parsed from "1" as a
     * JSON number. Each value goes through parseJsonString, so plain text becomes a JSON string.
     */
    protected static Map<String, ExternalNodeData> convertMultivaluedJsonInputMap(
        final MultivaluedMap<String, String> inputData) {
        final Map<String, ExternalNodeData> returnedMap = new HashMap<>();
        inputData.forEach((key, value) -> {
            final JsonValue json = parseJsonString(key, value.get(0));
            returnedMap.put(key, ExternalNodeData.builder(key).jsonValue(json).build());
        });
        return returnedMap;
    }
}

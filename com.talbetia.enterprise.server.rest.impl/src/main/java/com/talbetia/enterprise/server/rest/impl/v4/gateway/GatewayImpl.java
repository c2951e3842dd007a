/*
 * Forwards a JSON-RPC request body for one job to the job manager as a generic "jsonrpc2.0"
 * request, waiting at most 20 seconds, and returns the reply bytes unchanged with HTTP 200. If the
 * call throws for any reason, the reply is instead a JSON-RPC error object with code -32000 and a
 * null id, also sent with HTTP 200, so clients must read the body to detect failures.
 */
package com.talbetia.enterprise.server.rest.impl.v4.gateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talbetia.enterprise.server.rest.api.v4.gateway.Gateway;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import java.time.Duration;
import java.util.UUID;

import javax.ws.rs.core.Response;

/**
 * JSON RPC Implementation
 */
public class GatewayImpl extends AbstractRESTService implements Gateway {

    private static final int INVALID_PARAMETERS = -32602;

    private static final int INVALID_REQUEST = -32600;

    /**
     * The error code used for every exception thrown while forwarding the request.
     */
    private static final int SERVER_ERROR = -32000;

    /** {@inheritDoc} */
    @Override
    public Response jsonrpc(final UUID uuid, final byte[] jsonRpcRequestBody) {

        try {
            final byte[] response =
                m_jobManager.sendGenericRequest(uuid, "jsonrpc2.0", jsonRpcRequestBody,
                    Duration.ofMillis(20000L), false);
            return Response.ok(response).build();
        } catch (final Exception e) {
            return createErrorResponse(SERVER_ERROR, e.getMessage());
        }
    }

    private static Response createErrorResponse(final int code, final String message) {
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode jsonrpcResponse = mapper.createObjectNode();
        // putObject returns the new nested node, so the chained code and message land inside
        // "error": {"jsonrpc":"2.0","error":{"code":-32000,"message":"..."}}.
        jsonrpcResponse.put("jsonrpc", "2.0").putObject("error").put("code", code).put("message", message);
        // The id is null because the request body is never parsed here, so the original request id
        // is unknown.
        jsonrpcResponse.putNull("id");

        return Response.ok(jsonrpcResponse.toString()).build();
    }
}

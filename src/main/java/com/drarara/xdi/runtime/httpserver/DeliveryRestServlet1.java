package com.drarara.xdi.runtime.httpserver;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;
import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * The REST delivery service, version 1: GET or POST /{delivery} runs the delivery with the request
 * parameters as its variables. Every version answers the session id, status and variables as JSON,
 * and reports its errors with sendError.
 */
public class DeliveryRestServlet1 extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static final JsonMapper JSON = JsonMapper.shared();

    protected final transient WsdlAPI wsdlApi;

    public DeliveryRestServlet1(final WsdlAPI wsdlApi) {
        this.wsdlApi = wsdlApi;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final Map<String, String> variables = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> variables.put(name, values[0]));
        execute(response, path(request), null, variables);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * @return the path after the servlet's, without its leading slash; empty when there is none.
     */
    protected static String path(final HttpServletRequest request) {
        return request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    }

    /**
     * Runs the delivery and writes its session. No delivery name is a 400, an unknown delivery a
     * 404.
     */
    protected void execute(final HttpServletResponse response, final String delivery, final String configuration,
            final Map<String, String> variables) throws ServletException, IOException {
        if (delivery == null || delivery.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No delivery name");
            return;
        }
        if (!wsdlApi.getDeliveryNames().contains(delivery)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown delivery: " + delivery);
            return;
        }
        final ISessionDataExchange session;
        try {
            session = wsdlApi.executeDelivery(delivery, configuration, variables == null ? Map.of() : variables);
        } catch (final EngineExceptionI e) {
            throw new ServletException(e);
        }
        write(response, Map.of("sessionId", session.id(), "status", session.status(), "variables", session.variables()));
    }

    /**
     * Reads the JSON body, or sends a 400 and returns null when it is malformed.
     */
    protected static <T> T read(final HttpServletRequest request, final HttpServletResponse response,
            final TypeReference<T> type) throws IOException {
        try {
            return JSON.readValue(request.getInputStream(), type);
        } catch (final JacksonException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed body: " + e.getOriginalMessage());
            return null;
        }
    }

    protected static void write(final HttpServletResponse response, final Object value) throws IOException {
        response.setContentType("application/json");
        JSON.writeValue(response.getOutputStream(), value);
    }
}

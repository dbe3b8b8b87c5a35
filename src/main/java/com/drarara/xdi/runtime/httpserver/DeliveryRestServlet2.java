package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import tools.jackson.core.type.TypeReference;

/**
 * The REST delivery service, version 2: POST /{delivery} with a JSON body of the configuration and
 * the variables.
 */
public class DeliveryRestServlet2 extends DeliveryRestServlet1 {

    private static final long serialVersionUID = 1L;

    /**
     * The body of a request.
     */
    record DeliveryRequest(String configuration, Map<String, String> variables) {
    }

    public DeliveryRestServlet2(final WsdlAPI wsdlApi) {
        super(wsdlApi);
    }

    /**
     * Only POST runs a delivery.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final DeliveryRequest body = read(request, response, new TypeReference<DeliveryRequest>() {
        });
        if (body != null) {
            execute(response, path(request), body.configuration(), body.variables());
        }
    }
}

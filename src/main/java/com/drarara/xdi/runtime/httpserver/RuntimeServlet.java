/*
 * Lists the sessions recorded in the engine's session log as a JSON array, filtered by an optional
 * numeric status. Only the exact path /sessions is answered, and it is checked before the
 * parameter. A bad status on any other path is therefore still a 404. Each session becomes one
 * object with the fields id, delivery, configuration, status, start and end.
 */
package com.drarara.xdi.runtime.httpserver;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.Global;
import com.zenriza.engine.core.common.objects2.ISessionDataExchange;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/**
 * The runtime's client API: GET /sessions, optionally ?status=N, lists the sessions of the session
 * log as JSON. Other paths are 404.
 */
public class RuntimeServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // getPathInfo is null when nothing follows the servlet path. equals then fails, so a bare
        // request is a 404 as well.
        if (!"/sessions".equals(request.getPathInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final String status = request.getParameter("status");
        final int statusId;
        try {
            // A negative status id selects the sessions of every status.
            statusId = status == null ? -1 : Integer.parseInt(status);
        } catch (final NumberFormatException e) {
            // "?status=done" gets a 400 before the session log is touched.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The status must be a number.");
            return;
        }
        final List<Map<String, Object>> sessions = new ArrayList<>();
        try {
            for (final ISessionDataExchange session : Global.engineServer.getULog()
                    .getLstSessions(statusId, new ArrayList<>()).values()) {
                // LinkedHashMap keeps insertion order, so each JSON object starts "id" then
                // "delivery". The session list test matches that order as text.
                final Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", session.id());
                item.put("delivery", session.delivery());
                item.put("configuration", session.configuration());
                item.put("status", session.status());
                item.put("start", session.start());
                item.put("end", session.end());
                sessions.add(item);
            }
        } catch (final EngineExceptionI e) {
            // Engine failures are wrapped so that the container produces the error response.
            throw new ServletException(e);
        }
        response.setContentType("application/json");
        JsonMapper.shared().writeValue(response.getOutputStream(), sessions);
    }
}

/*
 * Exercises each way of running a delivery against one server that all tests share, started once
 * before them and stopped once after. The ways are SOAP on two endpoints, the three REST versions,
 * the client session list and the catalog API. Most checks run the deployed delivery "hello" with
 * NAME=Bob and expect status 2, with GREETING "Hello" among the returned variables. Because the
 * server is shared, sessions and deployments from one test are visible to the others. The catalog
 * test therefore removes the delivery it deploys.
 */
package com.drarara.xdi.runtime.httpserver;

import static com.drarara.xdi.runtime.httpserver.HttpServer.json;
import static com.drarara.xdi.runtime.httpserver.HttpServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * Runs each job against one server started with the example parameters.
 */
class DeliveryJobsTest {

    /**
     * The credentials used for the run endpoints and the session list.
     */
    private static final String API = "api:api";

    @BeforeAll
    static void start() throws Exception {
        HttpServer.start(HttpServer.parameters());
    }

    @AfterAll
    static void stop() {
        HttpServer.stop();
    }

    private static String envelope(final String delivery) {
        // Builds a SOAP 1.1 envelope that calls executeDelivery with configuration "prod" and the
        // variables NAME=Bob and DAY=1. The delivery name is inserted as raw text.
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<ds:executeDelivery xmlns:ds=\"urn:xdi:DeliveryService\"><deliveryName>" + delivery
                + "</deliveryName><configuration>prod</configuration><variables><variable name=\"NAME\">Bob</variable>"
                + "<variable name=\"DAY\">1</variable></variables></ds:executeDelivery></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * @return the path of a servlet mapping, its wildcard replaced by the rest of the path.
     */
    private static String back(final String mapping, final String rest) {
        return mapping.replace("*", rest);
    }

    /**
     * Asserts a run of hello with NAME=Bob and returns its session id.
     */
    private static String assertRun(final HttpResponse<String> response) {
        // The body serves as the failure message, so a failed run shows the server's error text.
        assertEquals(200, response.statusCode(), response.body());
        final JsonNode run = json(response);
        // The same status 2 appears in the SOAP test and in the status=2 filter of the session
        // list test.
        assertEquals(2, run.get("status").asInt());
        assertEquals("Bob", run.at("/variables/NAME").asString());
        assertEquals("Hello", run.at("/variables/GREETING").asString());
        return run.get("sessionId").asString();
    }

    @Test
    void soapRunsADeliveryAndFaultsOnAnUnknownOne() throws Exception {
        for (final String path : List.of("/wsi/DeliveryService", "/nonwsi/DeliveryService")) {
            final String answer = send("POST", path, API, envelope("hello")).body();
            // Both endpoints must answer the variables in exactly the order DAY, GREETING, NAME,
            // as one run of text.
            assertTrue(answer.contains("<status>2</status>") && answer.contains("<sessionId>"), answer);
            assertTrue(answer.contains("<variable name=\"DAY\">1</variable><variable name=\"GREETING\">Hello</variable>"
                    + "<variable name=\"NAME\">Bob</variable>"), answer);
        }
        final HttpResponse<String> fault = send("POST", "/wsi/DeliveryService", API, envelope("nope"));
        // An unknown delivery is a SOAP Client fault carried with HTTP 500.
        assertEquals(500, fault.statusCode());
        assertTrue(fault.body().contains("<faultcode>SOAP-ENV:Client</faultcode>")
                && fault.body().contains("Unknown delivery: nope"), fault.body());
        // The envelope's Body is empty, so there is no payload root to map and the request gets a
        // 404.
        assertEquals(404, send("POST", "/wsi/DeliveryService", API,
                "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body/></e:Envelope>").statusCode());
        // The WSDL of the nonwsi endpoint is expected to mention "rpc".
        assertTrue(send("GET", "/nonwsi/DeliveryService?WSDL", API, null).body().contains("rpc"));
    }

    @Test
    void restVersion1() throws Exception {
        assertRun(send("GET", "/rest/DeliveryService/1/hello?NAME=Bob", API, null));
        // The *_BACK mapping reaches the same servlet, and in version 1 a POST with query
        // parameters behaves like the GET.
        assertRun(send("POST", back(Application.PATTERN_MAPPING_DELIVERY_1_BACK, "hello?NAME=Bob"), API, null));
        assertEquals(404, send("GET", "/rest/DeliveryService/1/nope", API, null).statusCode());
    }

    @Test
    void restVersion2() throws Exception {
        final String body = "{\"configuration\": \"prod\", \"variables\": {\"NAME\": \"Bob\"}}";
        assertRun(send("POST", "/rest/DeliveryService/2/hello", API, body));
        assertRun(send("POST", back(Application.PATTERN_MAPPING_DELIVERY_2_BACK, "hello"), API, body));
        assertEquals(404, send("POST", "/rest/DeliveryService/2/nope", API, body).statusCode());
        // The body "{" is malformed JSON, so read answers 400.
        assertEquals(400, send("POST", "/rest/DeliveryService/2/hello", API, "{").statusCode());
    }

    @Test
    void restVersion3AndItsDocuments() throws Exception {
        assertRun(send("POST", "/rest/DeliveryService/3/prod/hello", API, "{\"NAME\": \"Bob\"}"));
        assertRun(send("POST", back(Application.PATTERN_MAPPING_DELIVERY_3_BACK, "prod/hello"), API, "{\"NAME\": \"Bob\"}"));
        assertEquals(404, send("POST", "/rest/DeliveryService/3/prod/nope", API, "{}").statusCode());
        // "prod" alone gives no delivery name, so execute answers 400.
        assertEquals(400, send("POST", "/rest/DeliveryService/3/prod", API, "{}").statusCode());
        final JsonNode openApi = json(send("GET", "/rest/DeliveryService/3/prod?openapi3.json", API, null));
        assertEquals("/rest/DeliveryService/3/prod", openApi.at("/servers/0/url").asString());
        // "World" is the default of hello's NAME variable, and "~1" escapes a slash inside a JSON
        // pointer.
        assertEquals("World", openApi.at("/paths/~1hello/post/requestBody/content/application~1json/schema/properties/NAME/default").asString());
        final JsonNode swagger = json(send("GET", "/rest/DeliveryService/3/prod?swagger2.json", API, null));
        assertEquals("2.0", swagger.get("swagger").asString());
        assertEquals("/rest/DeliveryService/3/prod", swagger.get("basePath").asString());
        assertEquals("World", swagger.at("/paths/~1hello/post/parameters/0/schema/properties/NAME/default").asString());
    }

    @Test
    void clientListsTheRecordedSessionsByStatus() throws Exception {
        final String sessionId = assertRun(send("GET", "/rest/DeliveryService/1/hello?NAME=Bob", API, null));
        // The text match relies on the session list writing "id" directly before "delivery".
        assertTrue(send("GET", "/client/sessions", API, null).body().contains("\"id\":\"" + sessionId + "\",\"delivery\":\"hello\""));
        assertTrue(send("GET", "/client/sessions?status=2", API, null).body().contains(sessionId));
        // The status filter leaves out sessions of another status.
        assertFalse(send("GET", "/client/sessions?status=1", API, null).body().contains(sessionId));
        assertEquals(400, send("GET", "/client/sessions?status=done", API, null).statusCode());
    }

    @Test
    void catalogDeploysAndRemovesADelivery() throws Exception {
        // The body "TABLE=T1" deploys a delivery whose variable TABLE defaults to "T1", as the GET
        // below reads back. The name is new here, so the answer is 201.
        assertEquals(201, send("PUT", "/api/1/deliveries/extract", "admin:admin", "TABLE=T1").statusCode());
        // The viewer may neither deploy nor remove, but may still read the catalog.
        assertEquals(403, send("PUT", "/api/1/deliveries/extract", "viewer:viewer", "TABLE=T2").statusCode());
        assertEquals(403, send("DELETE", "/api/1/deliveries/extract", "viewer:viewer", null).statusCode());
        assertTrue(json(send("GET", "/api/1/deliveries", "viewer:viewer", null)).toString().contains("\"extract\""));
        assertEquals("T1", json(send("GET", "/api/1/deliveries/extract", "viewer:viewer", null)).get("TABLE").asString());
        // The new delivery can be run through REST version 3 right away and shows up in the
        // generated document.
        assertEquals(200, send("POST", "/rest/DeliveryService/3/prod/extract", API, "{}").statusCode());
        assertTrue(send("GET", "/rest/DeliveryService/3/prod?openapi3.json", API, null).body().contains("/extract"));
        assertEquals(204, send("DELETE", "/api/1/deliveries/extract", "admin:admin", null).statusCode());
        // After removal the catalog read, the run and a second DELETE each answer 404.
        assertEquals(404, send("GET", "/api/1/deliveries/extract", "admin:admin", null).statusCode());
        assertEquals(404, send("POST", "/rest/DeliveryService/3/prod/extract", API, "{}").statusCode());
        assertEquals(404, send("DELETE", "/api/1/deliveries/extract", "admin:admin", null).statusCode());
        // The example parameters are expected to configure exactly one delivery repository.
        assertEquals(1, json(send("GET", "/api/1/delivery-repositories", "viewer:viewer", null)).size());
    }
}

/*
 * Starts the HTTP server with variations of the example parameters and checks health, startup
 * validation, the security rules and the client API switch. Most tests start their own server. The
 * AfterEach stop shuts down whichever instance is still running, which also covers the last
 * restart of a test that stops midway. Requests go through HttpServer.send with "user:password"
 * credentials, or null for none.
 */
package com.drarara.xdi.runtime.httpserver;

import static com.drarara.xdi.runtime.httpserver.HttpServer.json;
import static com.drarara.xdi.runtime.httpserver.HttpServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.engine.Global;
import com.zenriza.engine.scheduler.EngineScheduler;
import com.zenriza.engine.service.ServiceManager;
import com.zenriza.engine.userLog.JdbcUserLog;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.context.WebServerApplicationContext;

import tools.jackson.databind.JsonNode;

class ApplicationTest {

    @AfterEach
    void stop() {
        HttpServer.stop();
    }

    @Test
    void healthIsUpWithBothComponentsAndThePoolSizeSetsTheMaximumThreads() throws Exception {
        final Properties parameters = HttpServer.parameters();
        // A pool size of 7 is expected to become the Tomcat connector's maxThreads, which is
        // checked below.
        parameters.setProperty("soapServerThreadPoolSize", "7");
        final Application application = HttpServer.start(parameters);
        // The monitor user sees the health components as well as the overall status.
        final JsonNode health = json(send("GET", "/actuator/health", "monitor:monitor", null));
        assertEquals("UP", health.at("/status").asString());
        assertEquals("UP", health.at("/components/scheduler/status").asString());
        assertEquals("UP", health.at("/components/sessionLogDatabase/status").asString());
        assertEquals(7, ((TomcatWebServer) ((WebServerApplicationContext) application.appContext).getWebServer())
                .getTomcat().getConnector().getProperty("maxThreads"));
        // The monitor user may read each of these actuator endpoints.
        for (final String endpoint : List.of("metrics", "prometheus", "quartz")) {
            assertEquals(200, send("GET", "/actuator/" + endpoint, "monitor:monitor", null).statusCode(), endpoint);
        }
    }

    @Test
    void startFailsOnAPoolSizeThatIsNoNumberOrAMissingKeyStore() throws Exception {
        // In order, the cases are a pool size that is not a number, a TLS protocol without a key
        // store, and a key store path that does not exist. Each expects the exact message shown.
        assertStartFails("Wrong value for the parameter soapServerThreadPoolSize. A number is expected.",
                "soapServerThreadPoolSize", "many");
        assertStartFails("Missing webServiceKeyStoreFile parameter in engineParameters.xml",
                "webServiceSecureProtocolType", "TLSv1.2");
        assertStartFails("The specified path missing.jks for the parameter webServiceKeyStoreFile is not a file or does not exist.",
                "webServiceSecureProtocolType", "TLSv1.2", "webServiceKeyStoreFile", "missing.jks");
    }

    /**
     * settings holds alternating keys and values, so "a", "1", "b", "2" sets a=1 and b=2. An odd
     * count would make settings[i + 1] run past the end.
     */
    private static void assertStartFails(final String message, final String... settings) throws Exception {
        final Properties parameters = HttpServer.parameters();
        for (int i = 0; i < settings.length; i += 2) {
            parameters.setProperty(settings[i], settings[i + 1]);
        }
        assertEquals(message, assertThrows(Exception.class, () -> HttpServer.start(parameters)).getMessage());
    }

    @Test
    void healthStaysUpWhenTheSchedulerIsNotRunningAndIsDownWhenTheSessionLogDatabaseIsGone() throws Exception {
        // The engine is assembled by hand instead of through start. That lets the test swap in its
        // own session log and a scheduler that is registered but never started.
        Global.load(HttpServer.parameters());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so
        // the health check finds it.
        final JdbcUserLog userLog = new JdbcUserLog("jdbc:h2:mem:up;DB_CLOSE_DELAY=-1");
        userLog.connect();
        Global.engineServer = () -> userLog;
        ServiceManager.INSTANCE.register("scheduler", new EngineScheduler("jdbc:h2:mem:scheduler"));
        HttpServer.serve(new Application());
        HttpResponse<String> response = send("GET", "/actuator/health", "admin:admin", null);
        assertEquals(200, response.statusCode());
        assertEquals("UP", json(response).at("/status").asString());
        // The scheduler that isn't running reports UNKNOWN, yet the overall status stays UP.
        assertEquals("UNKNOWN", json(response).at("/components/scheduler/status").asString());
        HttpServer.stop();

        // IFEXISTS=TRUE on a database that was never created makes the connection fail. The
        // session log component then reports DOWN, and health answers 503.
        Global.engineServer = () -> new JdbcUserLog("jdbc:h2:mem:gone;IFEXISTS=TRUE");
        HttpServer.serve(new Application());
        response = send("GET", "/actuator/health", "admin:admin", null);
        assertEquals(503, response.statusCode());
        assertEquals("DOWN", json(response).at("/components/sessionLogDatabase/status").asString());
        assertEquals("UNKNOWN", json(response).at("/components/scheduler/status").asString());
    }

    @Test
    void securityRules() throws Exception {
        final Properties parameters = HttpServer.parameters();
        HttpServer.start(parameters);
        for (final String path : List.of("/rest/DeliveryService/1/hello", "/wsi/DeliveryService", "/client/sessions",
                "/actuator/metrics")) {
            // Without credentials, each of these paths answers 401.
            assertEquals(401, send("GET", path, null, null).statusCode(), path);
        }
        // A wrong password is also a 401, not a 403.
        assertEquals(401, send("GET", "/client/sessions", "admin:wrong", null).statusCode());
        final HttpResponse<String> health = send("GET", "/actuator/health", null, null);
        assertEquals("UP", json(health).at("/status").asString());
        // Anonymous health shows only the overall status and carries the SAMEORIGIN frame header.
        // The viewer sees no components either, while the admin does.
        assertFalse(json(health).has("components"));
        assertEquals("SAMEORIGIN", health.headers().firstValue("X-Frame-Options").orElseThrow());
        assertFalse(json(send("GET", "/actuator/health", "viewer:viewer", null)).has("components"));
        assertTrue(json(send("GET", "/actuator/health", "admin:admin", null)).has("components"));
        // The viewer may read the catalog but may neither read metrics nor deploy.
        assertEquals(403, send("GET", "/actuator/metrics", "viewer:viewer", null).statusCode());
        assertEquals(403, send("PUT", "/api/1/deliveries/x", "viewer:viewer", "A=1").statusCode());
        assertEquals(200, send("GET", "/api/1/deliveries", "viewer:viewer", null).statusCode());
        // An unknown client path answers an error object with exactly these five fields.
        final JsonNode error = json(send("GET", "/client/unknown", "admin:admin", null));
        assertEquals(Set.of("timestamp", "status", "error", "message", "path"), Set.copyOf(error.propertyNames()));
        assertEquals(404, error.get("status").asInt());
        HttpServer.stop();

        parameters.setProperty("remoteHosts", "192.0.2.1");
        HttpServer.start(parameters);
        assertEquals(403, send("GET", "/client/sessions", "admin:admin", null).statusCode());
        for (final String hosts : List.of("192.0.2.1, 127.0.0.1", "127.0.0.0/8", "localhost")) {
            HttpServer.stop();
            parameters.setProperty("remoteHosts", hosts);
            HttpServer.start(parameters);
            assertEquals(200, send("GET", "/client/sessions", "admin:admin", null).statusCode(), hosts);
        }
        HttpServer.stop();

        parameters.remove("remoteHosts");
        // With every user.* entry removed, all these paths answer without credentials.
        parameters.stringPropertyNames().stream().filter(key -> key.startsWith("user.")).forEach(parameters::remove);
        HttpServer.start(parameters);
        for (final String path : List.of("/rest/DeliveryService/1/hello", "/client/sessions", "/actuator/metrics",
                "/api/1/deliveries")) {
            assertEquals(200, send("GET", path, null, null).statusCode(), path);
        }
    }

    @Test
    void clientApiIsOffWithoutInternalActivateHttpRuntime() throws Exception {
        final Properties parameters = HttpServer.parameters();
        parameters.setProperty("internalActivateHttpRuntime", "false");
        HttpServer.start(parameters);
        // With internalActivateHttpRuntime false, /client/sessions is a 404 even for the admin.
        assertEquals(404, send("GET", "/client/sessions", "admin:admin", null).statusCode());
    }
}

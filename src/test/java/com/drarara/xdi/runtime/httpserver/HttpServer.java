package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Engine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.springframework.boot.web.server.context.WebServerApplicationContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Starts the HTTP server as the engine does and sends it requests. The users of the example
 * parameters have their names as passwords.
 */
final class HttpServer {

    private static Application application;

    private HttpServer() {
    }

    /**
     * The example parameters on a free port, over a copy of the example deliveries.
     */
    static Properties parameters() throws Exception {
        final Properties parameters = new Properties();
        try (InputStream in = new FileInputStream("stubs/engineParameters.xml")) {
            parameters.loadFromXML(in);
        }
        final Path deliveries = Files.createTempDirectory("deliveries");
        try (var files = Files.list(Path.of("stubs/deliveries"))) {
            for (final Path file : files.toList()) {
                Files.copy(file, deliveries.resolve(file.getFileName()));
            }
        }
        parameters.setProperty("deliveriesDirectory", deliveries.toString());
        parameters.setProperty("httpPort", "0");
        return parameters;
    }

    static Application start(final Properties parameters) throws Exception {
        application = Engine.start(parameters);
        return application;
    }

    /**
     * Starts the application over the engine as it stands in Global and ServiceManager.
     */
    static void serve(final Application started) throws Exception {
        started.start();
        application = started;
    }

    static void stop() {
        if (application != null) {
            application.stop();
            application = null;
        }
    }

    /**
     * @param credentials user:password, or null to send none.
     * @param body        sent as text/xml when it starts with "<", else as application/json.
     */
    static HttpResponse<String> send(final String method, final String path, final String credentials,
            final String body) throws Exception {
        final int port = ((WebServerApplicationContext) application.appContext).getWebServer().getPort();
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", body.startsWith("<") ? "text/xml" : "application/json");
        }
        if (credentials != null) {
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(final HttpResponse<String> response) {
        return JsonMapper.shared().readTree(response.body());
    }
}

/*
 * Runs deliveries at a path of configuration then delivery, and describes every deployed delivery
 * as an API document. GET picks an OpenAPI 3 or a Swagger 2 model by the exact query string, fills
 * it from the engine's delivery names and variable defaults, and writes it with that library's own
 * mapper. POST reads the body as a flat JSON object of string variables, splits the path at its
 * first slash, and passes both to the inherited execute. execute answers 400 for a missing
 * delivery name and 404 for an unknown one.
 */
package com.drarara.xdi.runtime.httpserver;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.wsdl.WsdlAPI;

import io.swagger.models.ModelImpl;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.properties.StringProperty;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import tools.jackson.core.type.TypeReference;

/**
 * The REST delivery service, version 3: POST /{configuration}/{delivery} with a JSON object of
 * variables. GET /{configuration}?openapi3.json and ?swagger2.json describe the deployed
 * deliveries, one operation each, served back at /{configuration}.
 */
public class DeliveryRestServlet3 extends DeliveryRestServlet1 {

    private static final long serialVersionUID = 1L;

    private static final String APPLICATION_JSON = "application/json";
    private static final String RESPONSE_DESCRIPTION = "The session id, status and variables of the run";

    public DeliveryRestServlet3(final WsdlAPI wsdlApi) {
        super(wsdlApi);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // For GET the whole remaining path is the configuration: "prod" for /3/prod.
        final String configuration = path(request);
        final String query = request.getQueryString();
        final boolean openApi3 = "openapi3.json".equals(query);
        // The query must be exactly one of the two names, so "?openapi3.json&x=1" is a 404. A path
        // with a slash, such as "prod/hello", is also a 404, so documents exist only at the
        // configuration level.
        if (configuration.contains("/") || !(openApi3 || "swagger2.json".equals(query))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A servlet path of "/rest/DeliveryService/3" and the configuration "prod" give
        // "/rest/DeliveryService/3/prod". Each operation's "/hello" is relative to this base,
        // which makes it the POST target of this same servlet.
        final String basePath = request.getServletPath() + "/" + configuration;
        // Both models are built, but only the one the query chose is filled and written.
        final OpenAPI openApi = new OpenAPI().info(new Info().title("DeliveryService").version("3"))
                .addServersItem(new Server().url(basePath));
        final Swagger swagger = new Swagger().info(new io.swagger.models.Info().title("DeliveryService").version("3"))
                .basePath(basePath);
        try {
            for (final String delivery : wsdlApi.getDeliveryNames()) {
                // getDeliveryVariables may throw EngineExceptionI. One failing delivery aborts the
                // whole document through the ServletException below.
                final Map<String, String> variables = wsdlApi.getDeliveryVariables(delivery);
                if (openApi3) {
                    final ObjectSchema schema = new ObjectSchema();
                    // Each variable becomes a string property whose default is the delivery's
                    // default value. No property is marked required.
                    variables.forEach((name, value) -> schema.addProperty(name, new StringSchema()._default(value)));
                    openApi.path("/" + delivery, new PathItem().post(new Operation().operationId(delivery)
                            .requestBody(new RequestBody().content(
                                    new Content().addMediaType(APPLICATION_JSON, new MediaType().schema(schema))))
                            .responses(new ApiResponses().addApiResponse("200",
                                    new ApiResponse().description(RESPONSE_DESCRIPTION)))));
                } else {
                    final ModelImpl model = new ModelImpl().type(ModelImpl.OBJECT);
                    variables.forEach((name, value) -> model.addProperty(name, new StringProperty()._default(value)));
                    // Swagger 2 has no request body object, so the variables object travels as a
                    // single body parameter named "variables".
                    swagger.path("/" + delivery, new Path().post(new io.swagger.models.Operation().operationId(delivery)
                            .consumes(APPLICATION_JSON).produces(APPLICATION_JSON)
                            .parameter(new BodyParameter().name("variables").schema(model))
                            .response(200, new io.swagger.models.Response().description(RESPONSE_DESCRIPTION))));
                }
            }
        } catch (final EngineExceptionI e) {
            throw new ServletException(e);
        }
        // The content type is set before any bytes are written, so that it reaches the headers.
        response.setContentType(APPLICATION_JSON);
        if (openApi3) {
            // Each model is written with the mapper of its own swagger library, not with the
            // parent's shared JSON mapper.
            Json.mapper().writeValue(response.getOutputStream(), openApi);
        } else {
            io.swagger.util.Json.mapper().writeValue(response.getOutputStream(), swagger);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        final String path = path(request);
        // With "prod/hello" the slash is at 4, which gives configuration "prod" and delivery
        // "hello". With "prod" alone the slash is -1, so the delivery is null and execute answers
        // 400. With "prod/a/b" the delivery is "a/b".
        final int slash = path.indexOf('/');
        // The body is read before the path is checked, so a malformed body is a 400 even when the
        // delivery name is missing.
        final Map<String, String> variables = read(request, response, new TypeReference<Map<String, String>>() {
        });
        // A null result means read has already sent the 400, so nothing more may be written.
        if (variables != null) {
            execute(response, slash < 0 ? null : path.substring(slash + 1), slash < 0 ? path : path.substring(0, slash),
                    variables);
        }
    }
}

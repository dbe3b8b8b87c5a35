/*
 * Builds a map of Spring Boot properties from the engine's global settings and from system
 * properties, then starts an embedded servlet web application with this class as its configuration
 * source. The @Bean methods below then add, to that one context, the delivery REST servlets, an
 * optional runtime servlet, an OpenAPI group for actuator endpoints and error-handling beans.
 * start stores the running context in appContext and stop closes that same context, so stop acts
 * only on what an earlier start created. During startup the thread's context class loader is
 * switched to the loader of this class and restored afterwards, even when startup fails.
 */
package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.security.Role;
import com.zenriza.engine.wsdl.SoapService;

import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.server.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.webmvc.error.DefaultErrorAttributes;
import org.springframework.boot.webmvc.error.ErrorAttributes;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * As the source passed to the builder in start, this class also enables component scanning of its
 * package, which picks up ErrorController and SchedulerHealthIndicator.
 */
@SpringBootApplication
public class Application {

    /**
     * list of roles that allows the access to Health details and Quartz values.
     */

    private static final String DETAILS_RESTRICTION_ROLES = Role.Admin.name() + "," + Role.Monitor.name();

    /**
     * Used when the monitoring system property is absent. Each comma-separated name switches one
     * metrics registry back on: "prometheus" becomes
     * management.prometheus.metrics.export.enabled=true.
     */
    private static final String DEFAULT_ACTUATOR_MONITORING = "prometheus";

    /**
     * Used when the com.drarara.xdi.metrics-endpoint system property is absent. Each listed
     * endpoint is exposed over the web and given unrestricted access. All other endpoints keep no
     * access.
     */
    private static final String DEFAULT_ACTUATOR_ENDPOINTS = "health,metrics,prometheus,quartz";

    /**
     * Mapped only when the runtime servlet bean is registered, which depends on
     * P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME.
     */
    public static final String PATTERN_MAPPING_API_CLIENT = "/client/*";

    /**
     * Each delivery version has its own servlet, and each servlet is mapped both to the path here
     * and to the matching prefixed path below.
     */
    public static final String PATTERN_MAPPING_DELIVERY_3 = "/rest/DeliveryService/3/*";
    public static final String PATTERN_MAPPING_DELIVERY_2 = "/rest/DeliveryService/2/*";
    public static final String PATTERN_MAPPING_DELIVERY_1 = "/rest/DeliveryService/1/*";

    private static final String BACKWARD_COMPATIBILITY_PREFIX = "Stambia";
    /**
     * The prefixed paths reach the same servlet as the unprefixed ones, so clients on the older
     * path keep working.
     */
    public static final String PATTERN_MAPPING_DELIVERY_3_BACK = "/rest/" + BACKWARD_COMPATIBILITY_PREFIX
            + "DeliveryService/3/*";
    public static final String PATTERN_MAPPING_DELIVERY_2_BACK = "/rest/" + BACKWARD_COMPATIBILITY_PREFIX
            + "DeliveryService/2/*";
    public static final String PATTERN_MAPPING_DELIVERY_1_BACK = "/rest/" + BACKWARD_COMPATIBILITY_PREFIX
            + "DeliveryService/1/*";

    public static final String API_PREFIX = "/api";
    public static final String API_VERSION_1 = "/1";
    public static final String API_PREFIX_VERSION_1 = API_PREFIX + API_VERSION_1;
    public static final String PATTERN_MAPPING_DELIVERIES_API = "/deliveries";
    public static final String PATTERN_MAPPING_DELIVERY_REPOSITORIES_API = "/delivery-repositories";
    /**
     * Concatenation gives "/api/1/deliveries". The repositories constant below gives
     * "/api/1/delivery-repositories".
     */
    public static final String FULL_PATTERN_MAPPING_DELIVERIES_API = API_PREFIX_VERSION_1
            + PATTERN_MAPPING_DELIVERIES_API;
    public static final String FULL_PATTERN_MAPPING_DELIVERY_REPOSITORIES_API = API_PREFIX_VERSION_1
            + PATTERN_MAPPING_DELIVERY_REPOSITORIES_API;

    private static final String P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME = "global.internalActivateHttpRuntime";
    /**
     * Written into the properties only after the engine value has parsed as an int.
     */
    private static final String P_GLOBAL_HTTP_SERVER_THREAD_POOL_SIZE = "global.soapServerThreadPoolSize";

    /**
     * Assigned by start and passed by stop to SpringApplication.exit.
     */
    ConfigurableApplicationContext appContext;

    public void start() throws Exception {
        // Saved so the finally block can give the caller back its own loader.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            final ClassLoader bundleClassLoader = getClass().getClassLoader();
            // Spring resolves classes and resources through the context class loader while run
            // executes. Setting it to the loader of this class, which is also given to
            // DefaultResourceLoader, keeps both lookups on one loader.
            Thread.currentThread().setContextClassLoader(bundleClassLoader);
            final Map<String, Object> props = new HashMap<>();

            props.put("server.port", Global.HTTP_PORT);

            // With this set, the server accepts only loopback connections. Otherwise
            // server.address is left unset and Spring's default binding applies.
            if (Global.getUserConfiguration().isAllowLocalhostOnly()) {
                props.put("server.address", "127.0.0.1");
            }

            // Stored as the string "true" or "false" because @ConditionalOnProperty compares it as
            // text with havingValue "true".
            props.put(P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME, Boolean.toString(Global.internalActivateHttpRuntime));

            props.put("server.error.include-exception", "true");
            props.put("server.error.include-message", "always");
            // With the whitelabel page off, errors forwarded to /error are answered by
            // ErrorController, whose own options decide which attributes appear in the body.
            props.put("server.error.whitelabel.enabled", "false");
            props.put("server.servlet.encoding.charset", "UTF-8");
            props.put("server.servlet.encoding.force-response", "true");
            props.put("spring.main.banner-mode", "off");
            // The default is "2s" unless the com.drarara.xdi.graceful-shutdown-delay system
            // property overrides it.
            props.put("spring.lifecycle.timeout-per-shutdown-phase",
                    System.getProperty("com.drarara.xdi.graceful-shutdown-delay", "2s"));

            props.put("server.forward-headers-strategy",
                    System.getProperty("com.drarara.xdi.forward-headers-strategy", "native"));

            // Boolean.getBoolean returns true only when the system property exists and equals
            // "true", ignoring case. Swagger UI stays enabled when the property is absent or has
            // any other value.
            props.put("springdoc.swagger-ui.enabled", !Boolean.getBoolean("com.drarara.xdi.disableSwaggerUi"));

            final String actuatorEndpoints = System.getProperty("com.drarara.xdi.metrics-endpoint",
                    DEFAULT_ACTUATOR_ENDPOINTS);
            // This is a substring test. "health,info" sets the java and os info flags, and so does
            // any other endpoint name that contains "info".
            if (actuatorEndpoints.contains("info")) {
                props.put("management.info.java.enabled", "true");
                props.put("management.info.os.enabled", "true");
            }
            // Because the default access is none, an endpoint that is exposed but not listed still
            // cannot be used. Each listed name then gets
            // management.endpoint.<name>.access=unrestricted; the default list gives four such
            // keys, starting with management.endpoint.health.access.
            props.put("management.endpoints.access.default", "none");// disable except...
            props.put("management.endpoints.web.exposure.include", actuatorEndpoints);
            StringUtils.commaDelimitedListToSet(actuatorEndpoints)
                    .forEach(e -> props.put("management.endpoint." + e + ".access", "unrestricted"));// ...enable this one
            props.put("springdoc.show-actuator", "true");
            // With groups enabled, the "monitor" group built by actuatorApi appears as its own API
            // document.
            props.put("springdoc.api-docs.groups.enabled", "true");

            // Both Swagger UI entries point at documents served by the version 3 delivery servlet,
            // one in OpenAPI 3 form and one in Swagger 2 form. urlsPrimaryName selects the first
            // entry on load.
            props.put("springdoc.swagger-ui.urls[0].url", "/rest/DeliveryService/3/default?openapi3.json");
            props.put("springdoc.swagger-ui.urls[0].name", "rest-openapi3");

            props.put("springdoc.swagger-ui.urlsPrimaryName", "rest-openapi3");

            props.put("springdoc.swagger-ui.urls[1].url", "/rest/DeliveryService/3/default?swagger2.json");
            props.put("springdoc.swagger-ui.urls[1].name", "rest-swagger2");
            // Only the registries named in com.drarara.xdi.monitoring are switched back on below.
            props.put("management.defaults.metrics.export.enabled", "false");                                                    // prevent all
            // Because of the preceding line, export stays off for every registry not named here.
            // For example, "prometheus,jmx" turns on export for those two registries only.
            final String actuatorMonitoring = System.getProperty("com.drarara.xdi.monitoring", DEFAULT_ACTUATOR_MONITORING);
            StringUtils.commaDelimitedListToSet(actuatorMonitoring)
                    .forEach(e -> props.put("management." + e + ".metrics.export.enabled", "true"));
            // Health details and Quartz values are shown only to users holding one of the roles in
            // DETAILS_RESTRICTION_ROLES.
            props.put("management.endpoint.health.show-details", "when_authorized");
            props.put("management.endpoint.health.roles", DETAILS_RESTRICTION_ROLES);
            props.put("management.endpoint.quartz.show-values", "when_authorized");
            props.put("management.endpoint.quartz.roles", DETAILS_RESTRICTION_ROLES);

            // A null value means not configured, and the key is then omitted. "8" passes. "eight"
            // makes parseInt throw, which is rethrown as an Exception before Spring starts; the
            // finally block still restores the class loader.
            if (Global.soapServerThreadPoolSize != null) {
                try {
                    //check that the properties is a correct number
                    Integer.parseInt(Global.soapServerThreadPoolSize);
                    props.put(P_GLOBAL_HTTP_SERVER_THREAD_POOL_SIZE, Global.soapServerThreadPoolSize);
                } catch (Exception e) {
                    throw new Exception(
                            "Wrong value for the parameter soapServerThreadPoolSize. A number is expected.", e);
                }
            }

            // Must run before the builder, because it only adds entries to props or throws.
            configureSSL(props);

            // contextFactory ignores the requested type and always creates an
            // annotation-configured servlet web server context. run returns only after the server
            // has started, and its result is kept for stop.
            appContext = new SpringApplicationBuilder()
                    .contextFactory(webApplicationType -> new AnnotationConfigServletWebServerApplicationContext())
                    .sources(Application.class)
                    .web(WebApplicationType.SERVLET)
                    .resourceLoader(new DefaultResourceLoader(bundleClassLoader))
                    .properties(props)
                    .run(new String[0]);
        } finally {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Does nothing unless a secure protocol type is configured. In that case TLS is enabled with
     * the configured protocols. The key store type defaults to JKS, and the key store file must be
     * an existing regular file. The password, alias and key password are added only when set, so
     * Spring's defaults apply otherwise. Any exception thrown here aborts start.
     */
    private void configureSSL(Map<String, Object> props) throws Exception {
        if (Global.webServiceSecureProtocolType != null) {
            props.put("server.ssl.enabled", true);
            props.put("server.ssl.protocol", "TLS");
            props.put("server.ssl.enabled-protocols", Global.webServiceSecureProtocolType);

            props.put("server.ssl.key-store-type", Global.webServiceHttpsKeyStoreType == null ? "JKS" : Global.webServiceHttpsKeyStoreType);
            if (Global.webServiceHttpsKeyStoreFile == null) {
                throw new Exception("Missing webServiceKeyStoreFile parameter in engineParameters.xml");
            } else {
                final File keyStoreFile = new File(Global.webServiceHttpsKeyStoreFile);
                // A path that names a directory fails isFile and is rejected the same way as a
                // path that does not exist.
                if (!keyStoreFile.exists() || !keyStoreFile.isFile()) {
                    throw new Exception(String.format(
                            "The specified path %s for the parameter webServiceKeyStoreFile is not a file or does not exist.",
                            Global.webServiceHttpsKeyStoreFile));
                }
            }
            props.put("server.ssl.key-store", Global.webServiceHttpsKeyStoreFile);
            if (Global.webServiceHttpsKeyStorePassword != null) {
                props.put("server.ssl.key-store-password", Global.webServiceHttpsKeyStorePassword);
            }
            if (Global.webServiceHttpsKeyStoreAlias != null) {
                props.put("server.ssl.key-alias", Global.webServiceHttpsKeyStoreAlias);
            }
            if (Global.webServiceHttpsKeyPassword != null) {
                props.put("server.ssl.key-password", Global.webServiceHttpsKeyPassword);
            }
        }

    }

    /**
     * Closes the context kept by start, using an exit code generator that always returns 0.
     */
    public void stop() {
        SpringApplication.exit(appContext, () -> 0);
    }

    @Bean
    public GroupedOpenApi actuatorApi() {
        return GroupedOpenApi.builder()
                .group("monitor")
                .addOpenApiCustomizer(openapi -> {
                    openapi.getComponents().addSecuritySchemes("BasicAuth",
                            new SecurityScheme().type(SecurityScheme.Type.HTTP).scheme("basic"));
                    openapi.addSecurityItem(
                            new SecurityRequirement().addList("BasicAuth", Arrays.asList(Role.Admin.name(), Role.Monitor.name())));
                })
                .pathsToMatch("/actuator/**")
                .build();
    }

    /**
     * Registered only when start recorded Global.internalActivateHttpRuntime as true.
     */
    @Bean
    @ConditionalOnProperty(value = P_GLOBAL_INTERNAL_ACTIVATE_HTTP_RUNTIME, havingValue = "true")
    ServletRegistrationBean<HttpServlet> registerRuntimeServlet() {
        final ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
        bean.setServlet(new RuntimeServlet());
        // A load-on-startup value of 0 makes the servlet container initialise this servlet at
        // startup rather than on the first request.
        bean.setLoadOnStartup(0);
        bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_API_CLIENT));
        return bean;
    }

    /**
     * Each delivery servlet receives the object returned by SoapService.getWsdlApi() at the moment
     * its bean is created.
     */
    @Bean
    ServletRegistrationBean<HttpServlet> registerDeliveryClient3() {
        final ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
        bean.setServlet(new DeliveryRestServlet3(SoapService.getWsdlApi()));
        bean.setLoadOnStartup(0);
        bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_3, PATTERN_MAPPING_DELIVERY_3_BACK));
        return bean;
    }

    @Bean
    ServletRegistrationBean<HttpServlet> registerDeliveryClient2() {
        final ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
        bean.setServlet(new DeliveryRestServlet2(SoapService.getWsdlApi()));
        bean.setLoadOnStartup(0);
        bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_2, PATTERN_MAPPING_DELIVERY_2_BACK));
        return bean;
    }

    @Bean
    ServletRegistrationBean<HttpServlet> registerDeliveryClient1() {
        final ServletRegistrationBean<HttpServlet> bean = new ServletRegistrationBean<>();
        bean.setServlet(new DeliveryRestServlet1(SoapService.getWsdlApi()));
        bean.setLoadOnStartup(0);
        bean.setUrlMappings(Arrays.asList(PATTERN_MAPPING_DELIVERY_1, PATTERN_MAPPING_DELIVERY_1_BACK));
        return bean;
    }

    @Bean
    HandlerExceptionResolver exceptionHandler() {
        return new DefaultHandlerExceptionResolver();
    }

    /**
     * ErrorController receives this instance through its constructor and builds its response
     * bodies from it.
     */
    @Bean
    ErrorAttributes errorAttributes() {
        return new DefaultErrorAttributes();
    }

}

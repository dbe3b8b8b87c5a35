package com.drarara.xdi.runtime.httpserver;

import com.zenriza.engine.wsdl.SoapFaultDefinitionExceptionResolver;
import com.zenriza.engine.wsdl.SoapServer;
import com.zenriza.engine.wsdl.SoapService;
import com.zenriza.engine.wsdl.WsdlAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.ws.config.annotation.EnableWs;
import org.springframework.ws.config.annotation.WsConfigurer;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.EndpointMapping;
import org.springframework.ws.soap.server.endpoint.AbstractSoapFaultDefinitionExceptionResolver;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;
import org.springframework.ws.transport.http.MessageDispatcherServlet;
import org.springframework.ws.wsdl.WsdlDefinition;
import org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition;
import org.springframework.ws.wsdl.wsdl11.Wsdl11Definition;

@EnableWs
@Configuration
public class SoapConfig implements WsConfigurer { 

	/**
	 * The context paths are compared with startsWith in getWsdlDefinition, while the pattern
	 * mappings are the servlet registrations; changing one requires changing its pair and the
	 * matching SecurityConfig paths.
	 */
	static final String SOAP_WSI_CTX_PATH = "/wsi";
	static final String SOAP_WSI_PATTERN_MAPPING = "/wsi/*";
	static final String SOAP_NON_WSI_CTX_PATH = "/nonwsi";
	static final String SOAP_NON_WSI_PATTERN_MAPPING = "/nonwsi/*";

	@Bean
	public ServletRegistrationBean<MessageDispatcherServlet> messageDispatcherServlet(final ApplicationContext applicationContext) {
		@SuppressWarnings("serial")
		MessageDispatcherServlet messageDispatcherServlet = new MessageDispatcherServlet() {
			@Override
			protected WsdlDefinition getWsdlDefinition(final HttpServletRequest request) {
				final String servletPath = request.getServletPath();
				final String query = request.getQueryString();

				// A query equal to "wsdl" in any letter case picks a WSDL file by path prefix, so
				// /wsi?WSDL has servlet path "/wsi" and gets the WS-I file. Returning null for
				// every other query makes the servlet handle the request as a SOAP message instead
				// of serving a WSDL.
				if ((query != null) && query.equalsIgnoreCase("wsdl")) {
					if (servletPath.startsWith(SOAP_WSI_CTX_PATH)) {
						return SoapConfig.this.wsdlWsiDefinition();
					} else if (servletPath.startsWith(SOAP_NON_WSI_CTX_PATH)) {
						return SoapConfig.this.wsdlNonWsiDefinition();
					}
					return super.getWsdlDefinition(request);
				}
				return null;
			}
		};
		messageDispatcherServlet.setApplicationContext(applicationContext);
		// Rewrites the address locations in the served WSDL to match the host and port of the
		// incoming request.
		messageDispatcherServlet.setTransformWsdlLocations(true);
		return new ServletRegistrationBean<>(messageDispatcherServlet, SOAP_WSI_PATTERN_MAPPING, SOAP_NON_WSI_PATTERN_MAPPING);
	}

	/**
	 * A new definition is built for each WSDL request and reads the file from the file-system path
	 * in WsdlAPI, not from the classpath.
	 */
	public Wsdl11Definition wsdlWsiDefinition() {
		final SimpleWsdl11Definition simpleWsdl11Definition = new SimpleWsdl11Definition();
		simpleWsdl11Definition.setWsdl(new FileSystemResource(WsdlAPI.STAMBIA_WSDL_PATH_WSI));
		return simpleWsdl11Definition;
	}

	public Wsdl11Definition wsdlNonWsiDefinition() {
		final SimpleWsdl11Definition simpleWsdl11Definition = new SimpleWsdl11Definition();
		simpleWsdl11Definition.setWsdl(new FileSystemResource(WsdlAPI.STAMBIA_WSDL_PATH));
		return simpleWsdl11Definition;
	}

	@Bean
	public AbstractSoapFaultDefinitionExceptionResolver exceptionResolver() {
		AbstractSoapFaultDefinitionExceptionResolver exceptionResolver = new SoapFaultDefinitionExceptionResolver();

		SoapFaultDefinition faultDefinition = new SoapFaultDefinition();
		// Exceptions without a more specific mapping are reported with the SOAP Server fault code.
		faultDefinition.setFaultCode(SoapFaultDefinition.SERVER);
		exceptionResolver.setDefaultFault(faultDefinition);
		exceptionResolver.setOrder(1); // This will set exceptionResolver's order to 1. By default it is set to integer max so that it is lowest precedence.
		return exceptionResolver;
	}

	@Bean
	public EndpointMapping createSoapEndpointMapping() {
		return new SoapEndpointMapping();
	}

	@Override
	public void addInterceptors(List<EndpointInterceptor> interceptors) {
	}

	@Bean
	EndpointAdapter createSoapEndpointAdapter() {
		// The adapter invokes endpoints through SoapServer, which is given the WsdlAPI obtained
		// from SoapService.
		final SoapServer s = new SoapServer();
		s.setWsdlAPI(SoapService.getWsdlApi());
		return s;
	}
}

package com.drarara.xdi.runtime.httpserver;

import javax.xml.transform.TransformerFactory;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.mapping.AbstractEndpointMapping;
import org.springframework.ws.server.endpoint.support.PayloadRootUtils;
import org.springframework.xml.transform.TransformerFactoryUtils;

/**
 * Maps each SOAP request to the qualified name of its payload's root element, the endpoint that the
 * engine's SoapServer serves. A request without payload has no endpoint.
 */
public class SoapEndpointMapping extends AbstractEndpointMapping {

	private final TransformerFactory transformerFactory = TransformerFactoryUtils.newInstance();

	@Override
	protected Object getEndpointInternal(final MessageContext messageContext) throws Exception {
		return PayloadRootUtils.getPayloadRootQName(messageContext.getRequest().getPayloadSource(), transformerFactory);
	}
}

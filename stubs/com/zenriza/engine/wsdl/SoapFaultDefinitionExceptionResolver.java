// Stand-in for the runtime engine's SOAP fault resolver.
package com.zenriza.engine.wsdl;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;

import org.springframework.ws.soap.server.endpoint.AbstractSoapFaultDefinitionExceptionResolver;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;

/**
 * An engine error, such as an unknown delivery, is a Client fault with its message; anything else
 * falls to the default fault.
 */
public class SoapFaultDefinitionExceptionResolver extends AbstractSoapFaultDefinitionExceptionResolver {

    @Override
    protected SoapFaultDefinition getFaultDefinition(final Object endpoint, final Exception ex) {
        if (ex instanceof EngineExceptionI) {
            final SoapFaultDefinition definition = new SoapFaultDefinition();
            definition.setFaultCode(SoapFaultDefinition.CLIENT);
            return definition;
        }
        return null;
    }
}

// Stand-in for the runtime engine's SOAP server: it runs the delivery that a request names and answers
// its session.
package com.zenriza.engine.wsdl;

import com.zenriza.engine.core.common.objects2.ISessionDataExchange;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointAdapter;
import org.springframework.xml.transform.TransformerFactoryUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the endpoints that are the qualified names of the requests' payload root elements. A
 * request holds deliveryName, configuration and variables/variable[@name]; the response is the
 * root's name followed by Response, in its namespace, holding sessionId, status and variables.
 */
public class SoapServer implements EndpointAdapter {

    private WsdlAPI wsdlAPI;

    public void setWsdlAPI(final WsdlAPI wsdlAPI) {
        this.wsdlAPI = wsdlAPI;
    }

    @Override
    public boolean supports(final Object endpoint) {
        return endpoint instanceof QName;
    }

    @Override
    public void invoke(final MessageContext messageContext, final Object endpoint) throws Exception {
        final Transformer transformer = TransformerFactoryUtils.newInstance().newTransformer();
        final DOMResult request = new DOMResult();
        transformer.transform(messageContext.getRequest().getPayloadSource(), request);
        final Element root = ((Document) request.getNode()).getDocumentElement();
        final Map<String, String> variables = new LinkedHashMap<>();
        final NodeList given = root.getElementsByTagName("variable");
        for (int i = 0; i < given.getLength(); i++) {
            final Element variable = (Element) given.item(i);
            variables.put(variable.getAttribute("name"), variable.getTextContent());
        }
        final ISessionDataExchange session = wsdlAPI.executeDelivery(text(root, "deliveryName"),
                text(root, "configuration"), variables);

        final Element response = root.getOwnerDocument().createElementNS(root.getNamespaceURI(),
                "ns:" + root.getLocalName() + "Response");
        append(response, "sessionId", session.id());
        append(response, "status", String.valueOf(session.status()));
        final Element values = append(response, "variables", null);
        session.variables().forEach((name, value) -> append(values, "variable", value).setAttribute("name", name));
        transformer.transform(new DOMSource(response), messageContext.getResponse().getPayloadResult());
    }

    private static String text(final Element parent, final String name) {
        final NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static Element append(final Element parent, final String name, final String text) {
        final Element child = parent.getOwnerDocument().createElementNS(null, name);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }
}

// Stand-in for the runtime engine's SOAP service: it hands on the engine's web service API.
package com.zenriza.engine.wsdl;

public final class SoapService {

    private static WsdlAPI wsdlApi;

    private SoapService() {
    }

    public static WsdlAPI getWsdlApi() {
        return wsdlApi;
    }

    public static void setWsdlApi(final WsdlAPI api) {
        wsdlApi = api;
    }
}

/*
 * Serves a JSON catalog of the engine's deliveries through Spring MVC: it lists the names and the
 * repositories, reads one delivery's variables, deploys a delivery file and removes a delivery.
 * Every handler fetches the WsdlAPI from SoapService on each call and keeps no state of its own. A
 * lookup or removal that finds no delivery throws a 404 ResponseStatusException instead of writing
 * a body.
 */
package com.drarara.xdi.runtime.httpserver;

import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.wsdl.SoapService;
import com.zenriza.engine.wsdl.WsdlAPI;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * The delivery catalog API over the engine's deployed deliveries. An unknown delivery is a 404,
 * rendered by ErrorController.
 */
@Controller
public class DeliveryCatalogController {

    /**
     * GET, PUT and DELETE all use this one path, so they address the same named resource.
     */
    private static final String DELIVERY_MAPPING = Application.FULL_PATTERN_MAPPING_DELIVERIES_API + "/{name}";

    @GetMapping(Application.FULL_PATTERN_MAPPING_DELIVERIES_API)
    public ResponseEntity<List<String>> deliveries() {
        return ResponseEntity.ok(SoapService.getWsdlApi().getDeliveryNames());
    }

    /**
     * The delivery's variables with their default values.
     */
    @GetMapping(DELIVERY_MAPPING)
    public ResponseEntity<Map<String, String>> delivery(@PathVariable final String name) throws EngineExceptionI {
        final WsdlAPI wsdlApi = SoapService.getWsdlApi();
        // The name is checked against the deployed list first, so an unknown name becomes a 404
        // here and never reaches getDeliveryVariables.
        if (!wsdlApi.getDeliveryNames().contains(name)) {
            throw unknown(name);
        }
        return ResponseEntity.ok(wsdlApi.getDeliveryVariables(name));
    }

    /**
     * Deploys the delivery file of the body: 201 when it is new, 200 when it replaced one.
     */
    @PutMapping(DELIVERY_MAPPING)
    public ResponseEntity<Void> deploy(@PathVariable final String name, @RequestBody final byte[] file)
            throws IOException {
        // deployDelivery answers true when it replaced an existing delivery. A first PUT of
        // "extract" therefore gives 201, and a repeated PUT of the same name gives 200.
        return new ResponseEntity<>(SoapService.getWsdlApi().deployDelivery(name, file) ? HttpStatus.OK : HttpStatus.CREATED);
    }

    @DeleteMapping(DELIVERY_MAPPING)
    public ResponseEntity<Void> remove(@PathVariable final String name) {
        // A false result means nothing of that name was deployed, so a second DELETE of the same
        // name answers 404.
        if (!SoapService.getWsdlApi().removeDelivery(name)) {
            throw unknown(name);
        }
        return ResponseEntity.noContent().build();
    }

    @GetMapping(Application.FULL_PATTERN_MAPPING_DELIVERY_REPOSITORIES_API)
    public ResponseEntity<List<String>> repositories() {
        return ResponseEntity.ok(SoapService.getWsdlApi().getRepositories());
    }

    /**
     * The exception is returned rather than thrown, so each caller writes "throw unknown(name)"
     * and the compiler sees that the branch ends.
     */
    private static ResponseStatusException unknown(final String name) {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown delivery: " + name);
    }
}

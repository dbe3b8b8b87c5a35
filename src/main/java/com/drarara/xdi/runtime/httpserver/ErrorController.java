/*
 * Answers requests forwarded to /error with a map of error attributes and the HTTP status taken
 * from the request. Spring serialises the map as the response body. The attribute options leave
 * out the stack trace and the exception class and keep the message and any binding errors.
 */
package com.drarara.xdi.runtime.httpserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.webmvc.autoconfigure.error.AbstractErrorController;
import org.springframework.boot.webmvc.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "/error")
public class ErrorController extends AbstractErrorController {

    public ErrorController(final ErrorAttributes errorAttributes) {
        super(errorAttributes);
    }

    @RequestMapping
    public ResponseEntity<Map<String, Object>> error(final HttpServletRequest request, final HttpServletResponse resp) {
        // getStatus reads the status code that the container stored on the forwarded request.
        final HttpStatus status = getStatus(request);
        final Map<String, Object> body = getErrorAttributes(request, getErrorAttributeOptions());
        return new ResponseEntity<>(body, status);
    }

    /**
     * Starts from Spring's defaults, then removes the stack trace and exception class and adds the
     * message and binding errors. A subclass can override this to change which fields a client
     * sees.
     */
    protected ErrorAttributeOptions getErrorAttributeOptions() {
        ErrorAttributeOptions options = ErrorAttributeOptions.defaults();
        options = options.excluding(ErrorAttributeOptions.Include.STACK_TRACE);
        options = options.excluding(ErrorAttributeOptions.Include.EXCEPTION);
        options = options.including(ErrorAttributeOptions.Include.MESSAGE);
        options = options.including(ErrorAttributeOptions.Include.BINDING_ERRORS);
        return options;
    }

}

// Stand-in for the runtime engine's error.
package com.drarara.xdi.engine.common.exceptions;

public class EngineExceptionI extends Exception {

    private static final long serialVersionUID = 1L;

    public EngineExceptionI(final String message) {
        super(message);
    }
}

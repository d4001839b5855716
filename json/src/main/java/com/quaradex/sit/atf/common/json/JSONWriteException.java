package com.quaradex.sit.atf.common.json;

/**
 * Unchecked RuntimeException subclass; its constructors pass an optional message and cause
 * straight to RuntimeException.
 */
public class JSONWriteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONWriteException() {
        super();
    }

    public JSONWriteException(String message) {
        super(message);
    }

    public JSONWriteException(String message, Throwable t) {
        super(message, t);
    }

}

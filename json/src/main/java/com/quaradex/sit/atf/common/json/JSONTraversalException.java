package com.quaradex.sit.atf.common.json;

/**
 * Unchecked RuntimeException subclass; its constructors pass an optional message and cause
 * straight to RuntimeException.
 */
public class JSONTraversalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONTraversalException() {
        super();
    }

    public JSONTraversalException(String message) {
        super(message);
    }

    public JSONTraversalException(String message, Throwable t) {
        super(message, t);
    }

}

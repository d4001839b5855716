package com.quaradex.sit.atf.common.sleepy;

/**
 * Unchecked, so request and conversion failures need no throws clause.
 */
public class RestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable t) {
        super(message, t);
    }

}

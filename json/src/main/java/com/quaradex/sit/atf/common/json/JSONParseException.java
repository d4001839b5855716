package com.quaradex.sit.atf.common.json;

/**
 * Unchecked error for input that cannot become JSON, such as a CSV row of the wrong width or a
 * type toJSON does not accept.
 */
public class JSONParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONParseException() {
        super();
    }

    public JSONParseException(String message) {
        super(message);
    }

    public JSONParseException(String message, Throwable t) {
        super(message, t);
    }

}

/*
 * Unchecked exception thrown for malformed path expressions or conditions, and for comparisons an
 * operator can't evaluate.
 */
package com.quaradex.sit.atf.common.json.path;

public class JSONPathException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public JSONPathException() {
		super();
	}
	public JSONPathException(String message) {
		super(message);
	}
	public JSONPathException(String message, Throwable t) {
		super(message, t);
	}
}

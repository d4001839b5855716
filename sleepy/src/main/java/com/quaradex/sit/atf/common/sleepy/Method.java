package com.quaradex.sit.atf.common.sleepy;

/**
 * Enum for HTTP methods.
 */
public enum Method {
	/**
	 * HTTP GET
	 */
	GET,

	/**
	 * HTTP POST
	 */
	POST,

	/**
	 * HTTP PUT
	 */
	PUT,

	/**
	 * HTTP DELETE
	 */
	DELETE,

	/**
	 * HTTP HEAD
	 */
	HEAD,

	/**
	 * HTTP TRACE
	 */
	TRACE,

	/**
	 * HTTP OPTIONS
	 */
	OPTIONS,

	/**
	 * HTTP CONNECT
	 */
	CONNECT,

	/**
	 * HTTP PATCH
	 */
	PATCH
}

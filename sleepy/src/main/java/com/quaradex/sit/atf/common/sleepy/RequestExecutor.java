/*
 * Sends a Request over some transport and returns its Response.
 */
package com.quaradex.sit.atf.common.sleepy;

public interface RequestExecutor {

	Response execute(Request request);
	
}

package com.quaradex.sit.atf.common.sleepy.javanet;

import com.quaradex.sit.atf.common.sleepy.Headers;
import com.quaradex.sit.atf.common.sleepy.Method;
import com.quaradex.sit.atf.common.sleepy.Request;
import com.quaradex.sit.atf.common.sleepy.RequestExecutor;
import com.quaradex.sit.atf.common.sleepy.Response;
import com.quaradex.sit.atf.common.sleepy.RestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default executor, on java.net.HttpURLConnection. A 4xx or 5xx status is returned as a
 * Response like any other; an IOException becomes a RestException with it as the cause.
 */
public class JavaNetRequestExecutor implements RequestExecutor {

	@Override
	public Response execute(Request request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.uri().toString()).openConnection();
			connection.setRequestMethod(request.method().name());
			connection.setConnectTimeout(request.timeout());
			connection.setReadTimeout(request.timeout());
			for (Map.Entry<String, String> header : request.headers()) {
				connection.addRequestProperty(header.getKey(), header.getValue());
			}
			// HttpURLConnection turns a GET with output into a POST, so a GET sends no body.
			if (request.body() != null && request.method() != Method.GET) {
				connection.setDoOutput(true);
				try (OutputStream os = connection.getOutputStream()) {
					os.write(request.body());
				}
			}

			int code = connection.getResponseCode();
			InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] body = new byte[0];
			if (is != null) {
				try (InputStream in = is) {
					body = in.readAllBytes();
				}
			}
			// The status line is listed under the null key.
			Map<String, List<String>> headers = new LinkedHashMap<>(connection.getHeaderFields());
			headers.remove(null);
			return new Response(code, Headers.fromMap(headers), body);
		} catch (IOException e) {
			throw new RestException("Error executing request: " + request.method() + " " + request.uri(), e);
		}
	}

}

/*
 * Builds preconfigured Request objects and adds optional behaviour by wrapping their execution
 * chain. noAuth sets the URI, Host, User-Agent, timeout and executor, and adds request logging.
 * The auth, retry and gunzip helpers then wrap that chain, so they must be applied after noAuth.
 * Wrappers added later run outermost, which decides, for example, whether decompression happens
 * once on the final response or inside each retry.
 */
package com.quaradex.sit.atf.common.sleepy;

import com.quaradex.sit.atf.common.sleepy.javanet.JavaNetRequestExecutor;
import com.quaradex.sit.atf.common.sleepy.oauth.OAuth3LeggedWorkflow;
import com.quaradex.sit.atf.common.sleepy.oauth.OAuthTokens;
import com.quaradex.sit.atf.common.sleepy.oauth.OAuthUtils;
import com.quaradex.sit.atf.common.sleepy.tcp.TcpRequestExecutor;
import com.quaradex.sit.atf.common.sleepy.uri.Encoder;
import com.quaradex.sit.atf.common.sleepy.uri.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestFactory {
	
	private static final int DEFAULT_TIMEOUT = Request.DEFAULT_TIMEOUT;

	private static final Logger log = LoggerFactory.getLogger(RequestFactory.class);
	
	public static final RequestExecutor JAVA_NET = new JavaNetRequestExecutor();
	public static final RequestExecutor TCP = new TcpRequestExecutor();

	private RequestFactory() {
		// Not to be constructed or extended
	}

	public static Request noAuth(String baseUrl) {
		return noAuth(baseUrl, JAVA_NET);
	}

	public static Request noAuth(String baseUrl, RequestExecutor executor) {
		Request request = new Request(baseUrl);
		URI uri = URI.build(baseUrl);
		request.uri(uri);
		// The Host header joins the URI's host and port with a colon.
		request.header(Headers.HOST, uri.host() + ":" + uri.port());
		request.header("User-Agent", "atf");
		request.timeout(DEFAULT_TIMEOUT);
		// The executor is set before the logging wrapper because executor rebuilds the chain and
		// would discard any wrapper added earlier.
		request.executor(executor);
		request.beforeExec(() -> log.info("{} {}",request.method(), request.uri()));
		return request;
	}
	
	

	/*  Auth Helpers */


	/* Basic Auth Helpers */

	public static Request basic(String baseUrl, String username, String password) {
		return addBasicAuth(noAuth(baseUrl), username, password);
	}

	public static Request addBasicAuth(Request request, String username, String password) {
		String userinfo = username + ":" + password;
		// The header value is computed once here, from "username:password" passed through
		// Encoder.base64Encode, and is reapplied before each execution.
		String authorization = "Basic " + Encoder.base64Encode(userinfo);
		// authorization uses set, so it replaces any Authorization header already present and the
		// header does not pile up across repeated sends.
		request.beforeExec(() -> request.headers().authorization(authorization));
		return request;
	}


	/* 2-Legged OAuth Helpers */

	public static Request oauth(String baseUrl, String consumerKey, String consumerSecret) {
		// Null token key and token secret leave only the consumer credentials in the tokens.
		return oauth(baseUrl, consumerKey, consumerSecret, null, null, DEFAULT_TIMEOUT);
	}

	public static Request oauth(String baseUrl, String consumerKey, String consumerSecret, String tokenKey, String tokenSecret) {
		return oauth(baseUrl, consumerKey, consumerSecret, tokenKey, tokenSecret, DEFAULT_TIMEOUT);
	}
	
	public static Request oauth(String baseUrl, String consumerKey, String consumerSecret, String tokenKey, String tokenSecret, int timeout) {
		OAuthTokens token = new OAuthTokens();
		token.setConsumerKey(consumerKey);
		token.setConsumerSecret(consumerSecret);
		token.setToken(tokenKey);
		token.setTokenSecret(tokenSecret);
		return oauth(baseUrl, token, timeout);
	}
	
	/* 3-Legged OAuth Helpers */

	public static Request oauth3(String baseUrl, String requestTokenProvider, String authorizationEndpoint,
								 String accessTokenProvider, String consumerKey, String consumerSecret,
								 Map<String, String> additionalRequestParameters) {
		OAuthTokens accessToken = getAccessTokens(requestTokenProvider, authorizationEndpoint, accessTokenProvider,
				consumerKey, consumerSecret, additionalRequestParameters);
		return oauth(baseUrl, accessToken);
	}

	public static OAuthTokens getAccessTokens(String requestTokenProvider, String authorizationEndpoint,
											  String accessTokenProvider, String consumerKey, String consumerSecret,
											  Map<String, String> additionalRequestParameters) {

		return OAuth3LeggedWorkflow.getAccessToken(consumerKey, consumerSecret, requestTokenProvider,
				authorizationEndpoint, accessTokenProvider, additionalRequestParameters);
	}

	public static Request oauth(String baseUrl, OAuthTokens tokens) {
		return oauth(baseUrl, tokens, DEFAULT_TIMEOUT);
	}

	public static Request oauth(String baseUrl, OAuthTokens tokens, int timeout) {
		// noAuth applies the default timeout, which is then overwritten with the given one.
		Request request = noAuth(baseUrl);
		request.timeout(timeout);
		addOAuth(request, tokens);
		return request;
	}

	public static Request addOAuth(Request request, OAuthTokens tokens) {
		request.execChain(exec -> {
			// Built inside the chain at send time rather than at setup, because the header depends
			// on the current method and URI, which a verb call or a later URI change can alter.
			String authorization = OAuthUtils.buildOAuthHeader(request.method().name(), request.uri(), tokens);
			request.headers().authorization(authorization);
			return exec.get();
		});
		return request;
	}


	/* Auto-Retry Capabilities */
	public static Request addAutoRetry(Request request,int maxTries) {
		request.execChain(exec -> {
			Response response=null;
			RestException lastThrown = null;

			for(int i = 0; i < maxTries ; i++) {
				try{
					response = exec.get();
					// Codes up to and including 500 are returned at once. Only codes above 500
					// lead to another attempt, logged with a 1-based attempt number.
					if (response.status().code() <= 500) {
						return response;
					}else{
						log.warn("attempt:{} request failed with: {}",i+1,response.status());
						continue;
					}
				}catch(RestException e){
					// Only socket and socket-timeout causes are retried; any other RestException
					// propagates immediately.
					if(e.getCause() instanceof SocketException || e.getCause() instanceof SocketTimeoutException){
						log.warn("attempt:{} request failed with: {} {}",i+1,e.getCause().getClass().getName(),e.getCause().getMessage());
						lastThrown = e;
					}else{
						throw e;
					}
				}
			}
			// If any attempt threw a socket error, the last such error is thrown even when a later
			// attempt produced a response above 500. Otherwise the last response is returned, or
			// null when maxTries is 0 or less.
			if(lastThrown != null)
				throw lastThrown;
			return response;
		});
		return request;
	}

	/* gzip Helpers */

	public static Request addGunzip(Request request) {

		// Runs after execution and replaces the body in place; the Content-Encoding header is left
		// as received.
		request.afterExec(response -> {

			byte[] body = response.body();
			String contentEncoding = response.header(Headers.CONTENT_ENCODING);

			if (body != null && body.length > 0 && contentEncoding != null && contentEncoding.contains("gzip")) {

				try (ByteArrayInputStream bais = new ByteArrayInputStream(body);
				     GZIPInputStream gzis = new GZIPInputStream(bais)) {

					// The buffer starts at 16 times the compressed size (body.length << 4, so 1000
					// bytes gives 16000) and grows further if needed.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(body.length << 4);
					int read;
					while ((read = gzis.read()) != -1)
						baos.write(read);
					response.body(baos.toByteArray());

				} catch (IOException e) {
					throw new RestException("Error gunzipping byte array", e);
				}
			}
		});
		return request;
	}
}

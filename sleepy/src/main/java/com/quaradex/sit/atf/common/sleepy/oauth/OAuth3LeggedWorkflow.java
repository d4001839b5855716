/*
 * Runs three HTTP calls in order, each needing the previous answer. First a POST through
 * RequestFactory.oauth with the consumer credentials and callback "oob" gets a request token and
 * secret. Next a GET of the authorization endpoint gets a verifier, and last a POST that also
 * carries the request token trades the verifier for the access token. form rejects a non-2xx
 * status and reads the body into a map, and value rejects a missing or empty field, naming the
 * failing leg in the message.
 */
package com.quaradex.sit.atf.common.sleepy.oauth;

import com.quaradex.sit.atf.common.sleepy.Request;
import com.quaradex.sit.atf.common.sleepy.RequestFactory;
import com.quaradex.sit.atf.common.sleepy.Response;
import com.quaradex.sit.atf.common.sleepy.RestException;
import com.quaradex.sit.atf.common.sleepy.uri.QueryParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Gets an access token through the three legs of OAuth 1.0: a request token, its authorization,
 * and its exchange for the access token. Each answer is a form-encoded body.
 */
public class OAuth3LeggedWorkflow {

	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	private static final String OAUTH_VERIFIER = "oauth_verifier";

	private OAuth3LeggedWorkflow() {
	}

	/**
	 * additionalRequestParameters go with the authorization leg as query parameters; they carry
	 * what the provider takes as the approval.
	 */
	public static OAuthTokens getAccessToken(String consumerKey, String consumerSecret, String requestTokenProvider,
											 String authorizationEndpoint, String accessTokenProvider,
											 Map<String, String> additionalRequestParameters) {
		// leg only names the current step in RestException messages and is reassigned before each
		// call.
		String leg = "request token";
		Map<String, String> requestToken = form(RequestFactory.oauth(requestTokenProvider, consumerKey, consumerSecret)
				.query("oauth_callback", "oob").post(), leg);
		String token = value(requestToken, OAUTH_TOKEN, leg);
		String tokenSecret = value(requestToken, OAUTH_TOKEN_SECRET, leg);

		leg = "authorization";
		// This leg is built with noAuth and carries the request token as oauth_token.
		Request authorization = RequestFactory.noAuth(authorizationEndpoint).query(OAUTH_TOKEN, token);
		if (additionalRequestParameters != null) {
			additionalRequestParameters.forEach(authorization::query);
		}
		String verifier = value(form(authorization.get(), leg), OAUTH_VERIFIER, leg);

		leg = "access token";
		// The request token and its secret from the first leg are passed along with the consumer
		// credentials.
		Map<String, String> accessToken = form(RequestFactory.oauth(accessTokenProvider, consumerKey, consumerSecret, token, tokenSecret)
				.query(OAUTH_VERIFIER, verifier).post(), leg);
		// The result holds the consumer key and secret together with the access token and its
		// secret.
		OAuthTokens tokens = new OAuthTokens();
		tokens.setConsumerKey(consumerKey);
		tokens.setConsumerSecret(consumerSecret);
		tokens.setToken(value(accessToken, OAUTH_TOKEN, leg));
		tokens.setTokenSecret(value(accessToken, OAUTH_TOKEN_SECRET, leg));
		return tokens;
	}

	private static Map<String, String> form(Response response, String leg) {
		// A non-2xx status fails the leg before the body is read.
		if (!response.status().isSuccess()) {
			throw new RestException("OAuth " + leg + " leg failed with status " + response.status());
		}
		QueryParams params = new QueryParams();
		// The body is handed to QueryParams as query text and its entries are copied into a map,
		// so a repeated name keeps whichever value comes last.
		params.set(response.as(String.class));
		Map<String, String> form = new HashMap<>();
		params.forEach(entry -> form.put(entry.getKey(), entry.getValue()));
		return form;
	}

	private static String value(Map<String, String> form, String name, String leg) {
		String value = form.get(name);
		// An empty value counts as missing.
		if (value == null || value.isEmpty()) {
			throw new RestException("OAuth " + leg + " leg answered without " + name);
		}
		return value;
	}

}

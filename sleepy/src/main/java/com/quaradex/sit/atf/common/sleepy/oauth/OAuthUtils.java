package com.quaradex.sit.atf.common.sleepy.oauth;

import com.quaradex.sit.atf.common.sleepy.RestException;
import com.quaradex.sit.atf.common.sleepy.uri.URI;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests as OAuth 1.0 (RFC 5849) asks, with HMAC-SHA1.
 */
public class OAuthUtils {

	private static final String HMAC_SHA1 = "HmacSHA1";

	private OAuthUtils() {
	}

	/**
	 * The value of the Authorization header for a request of this method to this URI. Each call
	 * takes a fresh nonce and the current time.
	 */
	public static String buildOAuthHeader(String method, URI uri, OAuthTokens tokens) {
		// A TreeMap keeps the header's parameters in name order.
		Map<String, String> oauth = new TreeMap<>();
		oauth.put("oauth_consumer_key", tokens.getConsumerKey());
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		if (tokens.getToken() != null) {
			oauth.put("oauth_token", tokens.getToken());
		}
		oauth.put("oauth_version", "1.0");

		// The query's parameters and the oauth ones, encoded, then sorted by name and then value.
		List<String[]> params = new ArrayList<>();
		for (Map.Entry<String, String> query : uri.getQueryParams()) {
			params.add(new String[]{encode(query.getKey()), encode(query.getValue() == null ? "" : query.getValue())});
		}
		oauth.forEach((name, value) -> params.add(new String[]{encode(name), encode(value)}));
		params.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
		String normalized = params.stream().map(p -> p[0] + "=" + p[1]).collect(Collectors.joining("&"));

		String baseString = method.toUpperCase() + "&" + encode(uri.getBaseUri()) + "&" + encode(normalized);
		String key = encode(tokens.getConsumerSecret()) + "&" + encode(tokens.getTokenSecret() == null ? "" : tokens.getTokenSecret());
		oauth.put("oauth_signature", sign(key, baseString));

		return oauth.entrySet().stream()
				.map(entry -> entry.getKey() + "=\"" + encode(entry.getValue()) + "\"")
				.collect(Collectors.joining(", ", "OAuth ", ""));
	}

	private static String sign(String key, String baseString) {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
			return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RestException("Error signing the OAuth base string", e);
		}
	}

	/**
	 * RFC 5849 section 3.6: every character but the unreserved ones is percent-encoded.
	 */
	private static String encode(String str) {
		return URLEncoder.encode(str, StandardCharsets.UTF_8)
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

}

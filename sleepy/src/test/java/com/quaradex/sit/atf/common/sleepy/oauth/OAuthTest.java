package com.quaradex.sit.atf.common.sleepy.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaradex.sit.atf.common.sleepy.Headers;
import com.quaradex.sit.atf.common.sleepy.Request;
import com.quaradex.sit.atf.common.sleepy.RequestFactory;
import com.quaradex.sit.atf.common.sleepy.RestException;
import com.quaradex.sit.atf.common.sleepy.TestServer;
import com.quaradex.sit.atf.common.sleepy.TestServer.Exchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class OAuthTest {

	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	@Test
	void signsConsumerAndTokenRequests() throws Exception {
		try (TestServer server = new TestServer(e -> TestServer.reply(200, "ok"))) {
			RequestFactory.oauth(server.url() + "/photos", "ck", "c&s")
					.query("size", "a b&c=d/\u00e9").query("file", "x+y").get();
			Exchange consumer = server.next();
			String header = consumer.header(Headers.AUTHORIZATION);
			assertTrue(header.startsWith("OAuth oauth_consumer_key=\"ck\", oauth_nonce=\""), header);
			assertTrue(header.contains("oauth_signature_method=\"HMAC-SHA1\"") && header.contains("oauth_version=\"1.0\""), header);
			assertFalse(header.contains("oauth_token="));
			assertTrue(signed(server.url(), consumer, "c&s", ""));
			assertFalse(signed(server.url(), consumer, "wrong", ""));

			RequestFactory.oauth(server.url() + "/photos", "ck", "cs", "tok", "t s").post("body".getBytes(StandardCharsets.UTF_8));
			Exchange token = server.next();
			assertTrue(token.header(Headers.AUTHORIZATION).contains("oauth_token=\"tok\""));
			assertTrue(signed(server.url(), token, "cs", "t s"));
			assertFalse(signed(server.url(), token, "cs", ""));
		}
	}

	@Test
	void walksTheThreeLegsAndSignsWithTheAccessToken() throws Exception {
		try (TestServer server = new TestServer(e -> switch (e.target().replaceAll("\\?.*", "")) {
			case "/request_token" -> TestServer.reply(200, "oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true");
			case "/authorize" -> e.target().contains("password=pw")
					? TestServer.reply(200, "oauth_token=rt&oauth_verifier=v%201") : TestServer.reply(401, "denied");
			case "/access_token" -> TestServer.reply(200, "oauth_token=at&oauth_token_secret=ats");
			default -> TestServer.reply(200, "data");
		})) {
			String url = server.url();
			Request api = RequestFactory.oauth3(url + "/api", url + "/request_token", url + "/authorize", url + "/access_token",
					"ck", "cs", Map.of("user", "ann", "password", "pw"));
			assertEquals("data", api.get().as(String.class));

			Exchange requestToken = server.next();
			assertEquals("POST /request_token?oauth_callback=oob", requestToken.method() + " " + requestToken.target());
			assertFalse(requestToken.header(Headers.AUTHORIZATION).contains("oauth_token="));
			assertTrue(signed(url, requestToken, "cs", ""));
			Exchange authorize = server.next();
			assertTrue(authorize.target().startsWith("/authorize?oauth_token=rt&"), authorize.target());
			assertTrue(authorize.target().contains("&user=ann") && authorize.target().contains("&password=pw"));
			Exchange accessToken = server.next();
			assertEquals("POST /access_token?oauth_verifier=v%201", accessToken.method() + " " + accessToken.target());
			assertTrue(accessToken.header(Headers.AUTHORIZATION).contains("oauth_token=\"rt\""));
			assertTrue(signed(url, accessToken, "cs", "rts"));
			Exchange call = server.next();
			assertEquals("GET /api", call.method() + " " + call.target());
			assertTrue(call.header(Headers.AUTHORIZATION).contains("oauth_token=\"at\""));
			assertTrue(signed(url, call, "cs", "ats"));

			RestException refused = assertThrows(RestException.class, () -> RequestFactory.oauth3(url + "/api", url + "/request_token",
					url + "/authorize", url + "/access_token", "ck", "cs", Map.of("user", "ann", "password", "no")));
			assertTrue(refused.getMessage().contains("authorization"), refused.getMessage());
		}
	}

	/**
	 * Recomputes, from what the server received, the HMAC-SHA1 signature that RFC 5849 asks for.
	 */
	private static boolean signed(String baseUrl, Exchange exchange, String consumerSecret, String tokenSecret) throws Exception {
		List<String> params = new ArrayList<>();
		String signature = null;
		Matcher header = PARAM.matcher(exchange.header(Headers.AUTHORIZATION));
		while (header.find()) {
			String value = URLDecoder.decode(header.group(2), StandardCharsets.UTF_8);
			if (header.group(1).equals("oauth_signature")) {
				signature = value;
			} else {
				params.add(percent(header.group(1)) + "=" + percent(value));
			}
		}
		String[] target = exchange.target().split("\\?", 2);
		if (target.length > 1) {
			for (String pair : target[1].split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.add(percent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8)) + "="
						+ percent(URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8)));
			}
		}
		Collections.sort(params);
		String base = exchange.method() + "&" + percent(baseUrl + target[0]) + "&" + percent(String.join("&", params));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((percent(consumerSecret) + "&" + percent(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
	}

	private static String percent(String value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-._~".indexOf(b) >= 0) {
				sb.append((char) b);
			} else {
				sb.append(String.format("%%%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

}

package com.quaradex.sit.atf.common.sleepy.oauth;

/**
 * Consumer key and secret, and the token and its secret. A null token means two-legged OAuth.
 */
public class OAuthTokens {

	private String consumerKey;
	private String consumerSecret;
	private String token;
	private String tokenSecret;

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

}

package com.quaradex.sit.atf.common.sleepy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the socket factories of the TCP executor's HTTPS connections.
 */
public final class SSLFacade {

	public static final SSLSocketFactory DEFAULT_SSL_SOCKET_FACTORY = (SSLSocketFactory) SSLSocketFactory.getDefault();

	private SSLFacade() {
	}

	/**
	 * The key store is read from the classpath resource certName, or else from the file of that
	 * name. It serves as both key and trust store: the client presents its certificate and trusts
	 * the store's certificates.
	 */
	public static SSLSocketFactory socketFactory(String certName, String pass, String keyStoreType) {
		InputStream resource = SSLFacade.class.getClassLoader().getResourceAsStream(certName);
		try (InputStream is = resource != null ? resource : new FileInputStream(certName)) {
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(is, pass.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return context.getSocketFactory();
		} catch (Exception e) {
			throw new RestException("Error building an SSL socket factory from: " + certName, e);
		}
	}

}

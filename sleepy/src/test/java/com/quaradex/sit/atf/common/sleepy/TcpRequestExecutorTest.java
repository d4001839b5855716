/*
 * Tests TcpRequestExecutor, through RequestFactory.TCP and through an instance built from a key
 * store, against TestServer. It compares the server's per-connection ids to see when the client
 * reuses, replaces or drops its socket. The first test covers chunked, HEAD and 204 bodies and
 * Connection: close sent by either side. The second covers a server that hangs up an idle socket.
 * The third covers HTTPS with a client certificate, where the server needs the certificate and the
 * host must match it.
 */
package com.quaradex.sit.atf.common.sleepy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaradex.sit.atf.common.sleepy.TestServer.Exchange;
import com.quaradex.sit.atf.common.sleepy.tcp.TcpRequestExecutor;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class TcpRequestExecutorTest {

    /**
     * The chunk sizes are hex 5 and 7. The second size carries the extension ";ext=1", which the
     * reader is expected to skip, giving "Hello" + ", world". The 0 chunk and blank line end the
     * body.
     */
    private static final String CHUNKED = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "5\r\nHello\r\n7;ext=1\r\n, world\r\n0\r\n\r\n";
    /**
     * This completes a status line with the reason "No body". The header claims 5 body bytes but
     * none follow, so HEAD and 204 replies are expected to be read with no body. The timeout(1000)
     * on those calls bounds the wait should the client try to read one.
     */
    private static final String NO_BODY = " No body\r\nContent-Length: 5\r\n\r\n";

    @Test
    void readsBodiesAndReusesTheSocketUntilConnectionClose() throws Exception {
        try (TestServer server = new TestServer(e -> switch (e.target()) {
            // Raw bytes are used here because reply always adds a Content-Length header.
            case "/chunked" -> CHUNKED.getBytes(StandardCharsets.US_ASCII);
            case "/head" -> ("HTTP/1.1 200" + NO_BODY).getBytes(StandardCharsets.US_ASCII);
            case "/empty" -> ("HTTP/1.1 204" + NO_BODY).getBytes(StandardCharsets.US_ASCII);
            case "/close" -> TestServer.reply(200, "bye", "Connection: close");
            default -> TestServer.reply(201, e.method() + " " + e.text(), "X-Reply: yes");
        })) {
            Response posted = RequestFactory.noAuth(server.url() + "/echo", RequestFactory.TCP)
                    .post("hi".getBytes(StandardCharsets.UTF_8));
            Exchange first = server.next();
            assertEquals("/echo", first.target());
            assertEquals("2", first.header("Content-Length"));
            // replaceAll(".*:", "") drops everything up to the last colon of the URL, leaving the
            // port.
            assertEquals("127.0.0.1:" + server.url().replaceAll(".*:", ""), first.header("Host"));
            assertEquals(201, posted.status().code());
            assertEquals("yes", posted.header("X-Reply"));
            assertEquals("POST hi", posted.as(String.class));

            assertEquals("Hello, world", RequestFactory.noAuth(server.url() + "/chunked", RequestFactory.TCP).get().as(String.class));
            // A new Request on the same RequestFactory.TCP executor is expected to arrive on the
            // first socket.
            assertEquals(first.connection(), server.next().connection());
            assertEquals(0, RequestFactory.noAuth(server.url() + "/head", RequestFactory.TCP).timeout(1000).head().body().length);
            assertEquals(204, RequestFactory.noAuth(server.url() + "/empty", RequestFactory.TCP).timeout(1000).get().status().code());
            // These two exchanges are the HEAD and the 204. Both share the first socket, so the
            // empty bodies left the stream in step.
            assertEquals(first.connection(), server.next().connection());
            assertEquals(first.connection(), server.next().connection());

            // The server sends Connection: close with this reply, yet the request itself still
            // travels on the reused socket.
            assertEquals("bye", RequestFactory.noAuth(server.url() + "/close", RequestFactory.TCP).get().as(String.class));
            assertEquals(first.connection(), server.next().connection());

            // A Connection: close request header is expected to give each call a fresh socket. The
            // first call differs from the original socket and the second call differs from the
            // first.
            Request closing = RequestFactory.noAuth(server.url() + "/echo", RequestFactory.TCP).header(Headers.CONNECTION, "close");
            closing.get();
            int second = server.next().connection();
            assertNotEquals(first.connection(), second);
            closing.get();
            assertNotEquals(second, server.next().connection());
        }
    }

    @Test
    void reconnectsWhenTheServerHasClosedAnIdleSocket() throws Exception {
        // The body holds the line that makes the test server hang up, so the client sees no
        // Connection: close and keeps the socket.
        try (TestServer server = new TestServer(e -> TestServer.reply(200, "bye\r\nConnection: close\r\n"))) {
            Request request = RequestFactory.noAuth(server.url() + "/idle", RequestFactory.TCP);
            request.get();
            int first = server.next().connection();
            // Waiting for the server to record the close ensures that the client's next call meets
            // a socket the server has already closed.
            assertEquals(first, (int) server.closed.poll(10, TimeUnit.SECONDS));
            // The call is expected to succeed on a new connection rather than fail on the dead
            // one.
            assertEquals(200, request.get().status().code());
            assertNotEquals(first, server.next().connection());
        }
    }

    @Test
    void presentsTheClientCertificateOverHttps() throws Exception {
        // The server is built from the same key store as the client. Each side therefore trusts
        // the other's certificate, and setNeedClientAuth makes the handshake fail without a client
        // certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("sleepy.p12")) {
            keyStore.load(is, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        socket.setNeedClientAuth(true);

        try (TestServer server = new TestServer(socket, e -> TestServer.reply(200, "secret " + e.target()))) {
            // SSLFacade loads sleepy.p12 from the classpath, or else from a file of that name.
            TcpRequestExecutor executor = new TcpRequestExecutor("sleepy.p12", "changeit", "PKCS12");
            assertEquals("secret /kept", RequestFactory.noAuth(server.url() + "/kept", executor).get().as(String.class));
            Response response = RequestFactory.noAuth(server.url() + "/vault", executor)
                    .header(Headers.CONNECTION, "close").get();
            assertEquals("secret /vault", response.as(String.class));
            // /kept left its socket open, so /vault is expected to arrive on the same connection
            // before that connection closes.
            assertEquals(server.next().connection(), server.next().connection());
            // The certificate names 127.0.0.1 alone, so the same server asked for as localhost is
            // refused.
            assertThrows(RestException.class, () -> RequestFactory.noAuth(server.url().replace("127.0.0.1", "localhost"), executor)
                    .header(Headers.CONNECTION, "close").get());
            // The default TCP executor presents no client certificate, so the handshake is
            // expected to fail as a RestException.
            assertThrows(RestException.class, () -> RequestFactory.noAuth(server.url() + "/vault", RequestFactory.TCP)
                    .header(Headers.CONNECTION, "close").get());
            // The key store is read when the executor is built, so a store that is found neither
            // on the classpath nor as a file fails in the constructor.
            assertThrows(RestException.class, () -> new TcpRequestExecutor("missing.p12", "changeit", "PKCS12"));
        }
    }

}

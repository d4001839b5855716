/*
 * Checks three RequestFactory wrappers against a local TestServer: Basic authentication, automatic
 * retry and gunzipping. Each test gives the server a handler lambda that picks the reply. It then
 * sends through RequestFactory and reads what reached the wire with server.next() or the received
 * queue. The retry test also aims at a port with nothing listening and counts the attempts with a
 * beforeExec hook.
 */
package com.quaradex.sit.atf.common.sleepy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class RequestFactoryTest {

    @Test
    void sendsBasicAuthAlsoAfterReset() throws Exception {
        try (TestServer server = new TestServer(e -> TestServer.reply(200, ""))) {
            // The password holds a non-ASCII letter and a colon. The expected value therefore pins
            // both the UTF-8 encoding and the whole "user:password" pair, including the colon
            // inside the password.
            Request request = RequestFactory.basic(server.url() + "/private", "ann", "p\u00e4ss:1");
            String expected = "Basic " + Base64.getEncoder().encodeToString("ann:p\u00e4ss:1".getBytes(StandardCharsets.UTF_8));
            request.get();
            assertEquals(expected, server.next().header(Headers.AUTHORIZATION));
            // The header must still be sent after reset(), so Basic authentication is expected to
            // outlive a reset.
            request.reset().get();
            assertEquals(expected, server.next().header(Headers.AUTHORIZATION));
        }
    }

    @Test
    void retriesOnlyStatusesAbove500AndSocketErrors() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The counter only moves on /flaky, so /flaky answers 503 once and 200 after that. /broken
        // always answers 500 and anything else answers 200. The test expects one retry after the
        // 503, making two requests, and no retry after a plain 500.
        try (TestServer server = new TestServer(e -> TestServer.reply(
                e.target().equals("/flaky") && calls.incrementAndGet() == 1 ? 503 : e.target().equals("/broken") ? 500 : 200, ""))) {
            Response flaky = RequestFactory.addAutoRetry(RequestFactory.noAuth(server.url() + "/flaky"), 3).get();
            assertEquals(200, flaky.status().code());
            assertEquals(2, server.received.size());
            // Cleared so that the count on the next line covers only the /broken call.
            server.received.clear();
            assertEquals(500, RequestFactory.addAutoRetry(RequestFactory.noAuth(server.url() + "/broken"), 3).get().status().code());
            assertEquals(1, server.received.size());
        }

        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        AtomicInteger tries = new AtomicInteger();
        // The beforeExec hook runs once per attempt. With a limit of 3 the test expects three
        // tries, then a RestException whose cause is the ConnectException.
        Request refused = RequestFactory.noAuth("http://127.0.0.1:" + port + "/").beforeExec(tries::incrementAndGet);
        RestException thrown = assertThrows(RestException.class, () -> RequestFactory.addAutoRetry(refused, 3).get());
        assertInstanceOf(ConnectException.class, thrown.getCause());
        assertEquals(3, tries.get());
    }

    @Test
    void gunzipsAGzipBody() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, so the byte array is complete
        // before the server is built.
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("plain text".getBytes(StandardCharsets.UTF_8));
        }
        try (TestServer server = new TestServer(e -> TestServer.reply(200, gzip.toByteArray(), "Content-Encoding: gzip"))) {
            assertEquals("plain text", RequestFactory.addGunzip(RequestFactory.noAuth(server.url())).get().as(String.class));
        }
    }

}

/*
 * Exercises Request through the default executor and through a stub executor. The first test sends
 * each HTTP method with the same path, query and header to a TestServer that echoes method and
 * body, and checks both sides of every exchange. It then checks that an error status comes back as
 * a Response rather than an exception. The second test wraps a stub executor in hooks and records
 * the order in which they run, without opening any connection.
 */
package com.quaradex.sit.atf.common.sleepy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaradex.sit.atf.common.sleepy.TestServer.Exchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class RequestTest {

    @Test
    void sendsEachMethodThroughTheDefaultExecutor() throws Exception {
        // /missing paths get a 404 with a text body, and every other path echoes "METHOD body". A
        // HEAD is answered with an empty body, so that no body bytes follow a HEAD reply on a kept
        // connection.
        try (TestServer server = new TestServer(e -> e.target().startsWith("/missing")
                ? TestServer.reply(404, "no such thing", "Content-Type: text/plain")
                : TestServer.reply(200, e.method().equals("HEAD") ? "" : e.method() + " " + e.text(), "X-Reply: yes"))) {
            // path(1) adds a segment and the space in the query value is expected to go out as
            // %20, as checked below.
            Request request = RequestFactory.noAuth(server.url() + "/things").path(1).query("q", "a b").header("X-Test", "t");
            // A LinkedHashMap runs the calls in insertion order, so each server.next() matches the
            // call just made.
            Map<String, Supplier<Response>> calls = new LinkedHashMap<>();
            calls.put("GET", request::get);
            calls.put("POST", () -> request.post("hi".getBytes(StandardCharsets.UTF_8)));
            calls.put("PUT", () -> request.put("ho".getBytes(StandardCharsets.UTF_8)));
            // body(null) clears the body that put left on the shared request, so DELETE, HEAD and
            // OPTIONS send none.
            calls.put("DELETE", () -> request.body(null).delete());
            calls.put("HEAD", request::head);
            calls.put("OPTIONS", request::options);
            for (Map.Entry<String, Supplier<Response>> call : calls.entrySet()) {
                Response response = call.getValue().get();
                Exchange exchange = server.next();
                // The expected body is read back from the request after the call, because post and
                // put leave their bytes on it. For example, after POST it is "hi" and after DELETE
                // it is empty.
                String body = request.body() == null ? "" : new String(request.body(), StandardCharsets.UTF_8);
                assertEquals(call.getKey(), exchange.method());
                assertEquals("/things/1?q=a%20b", exchange.target());
                assertEquals("t", exchange.header("X-Test"));
                // No User-Agent is set on the request, so this value is expected to come by
                // default.
                assertEquals("atf", exchange.header("User-Agent"));
                assertEquals(body, exchange.text());
                assertEquals(200, response.status().code());
                assertEquals("yes", response.header("X-Reply"));
                assertEquals(call.getKey().equals("HEAD") ? "" : call.getKey() + " " + body, response.as(String.class));
            }
            // JavaNetRequestExecutor writes no body for a GET, so the request still arrives as a
            // GET.
            request.body("kept".getBytes(StandardCharsets.UTF_8)).get();
            assertEquals("GET", server.next().method());

            // A 404 is expected as an ordinary Response carrying the server's content type and
            // body.
            Response missing = RequestFactory.noAuth(server.url() + "/missing").get();
            assertTrue(missing.status().isError());
            assertEquals(404, missing.status().code());
            assertEquals("text/plain", missing.headers().contentType());
            assertArrayEquals("no such thing".getBytes(StandardCharsets.UTF_8), missing.body());
        }
    }

    @Test
    void runsHooksInTheirOrderAroundTheCall() {
        List<String> order = new ArrayList<>();
        // The URL points at port 1, but the stub executor returns a Response without touching the
        // network.
        Request request = RequestFactory.noAuth("http://127.0.0.1:1/", r -> {
            order.add("execute");
            return new Response(200, new Headers(), new byte[0]);
        });
        // The hooks are added as before 1, after, wrap and before 2. The expected order shows each
        // later hook wrapping those added before it: before 2 runs outside the wrapper, while
        // before 1 and after run inside it.
        request.beforeExec(() -> order.add("before 1"))
                .afterExec(r -> order.add("after"))
                .execChain(exec -> {
                    order.add("wrap in");
                    Response r = exec.get();
                    order.add("wrap out");
                    return r;
                })
                .beforeExec(() -> order.add("before 2"));
        Response response = request.get();
        // The response is expected to hold the very Request object that sent it.
        assertSame(request, response.request());
        assertEquals(List.of("before 2", "wrap in", "before 1", "execute", "after", "wrap out"), order);
    }

}

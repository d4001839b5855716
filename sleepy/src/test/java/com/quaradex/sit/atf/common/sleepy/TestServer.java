/*
 * The constructor starts an accept thread, which gives each socket a daemon thread and an id
 * counting up from 1. Each serve loop reads requests one after another on its socket. It records
 * each one in received before applying the handler, writes the handler's bytes, and pushes the
 * socket's id onto closed when the connection ends for any reason. Tests read both blocking queues
 * from their own thread while server threads fill them.
 */
package com.quaradex.sit.atf.common.sleepy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.SSLServerSocket;

/**
 * A raw-socket HTTP/1.1 server on 127.0.0.1 for the tests. It records each request and writes the
 * bytes its handler returns, header names spelled as given, keeping the connection open until
 * either side sends "Connection: close".
 */
public class TestServer implements AutoCloseable {

    /**
     * connection is the accepting socket's id, and headers is a case-insensitive map holding the
     * last value for each name.
     */
    public record Exchange(int connection, String method, String target, Map<String, String> headers, byte[] body) {

        public String header(String name) {
            return headers.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * received gathers exchanges from all connections in arrival order.
     */
    public final BlockingQueue<Exchange> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final Function<Exchange, byte[]> handler;
    private final AtomicInteger connections = new AtomicInteger();
    /**
     * The accepted sockets are kept so that close() can shut them. A CopyOnWriteArrayList allows
     * the accept thread to add while close() iterates.
     */
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();

    public TestServer(Function<Exchange, byte[]> handler) throws IOException {
        this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), handler);
    }

    /**
     * The socket must already be bound. Accepting begins at once on a background thread.
     */
    public TestServer(ServerSocket server, Function<Exchange, byte[]> handler) {
        this.server = server;
        this.handler = handler;
        daemon(this::accept);
    }

    public String url() {
        return (server instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Waits up to 10 seconds and returns null if no request arrived by then.
     */
    public Exchange next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A whole response: the status line, the given "Name: value" headers, Content-Length and the
     * body.
     */
    public static byte[] reply(int status, byte[] body, String... headers) {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " Test\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        // Content-Length is always added after the given headers and counts body bytes. For
        // example, reply(200, "hi") gives "HTTP/1.1 200 Test\r\nContent-Length: 2\r\n\r\nhi".
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(body);
        return out.toByteArray();
    }

    public static byte[] reply(int status, String body, String... headers) {
        // The body is counted after UTF-8 encoding, so "café" has a Content-Length of 5.
        return reply(status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    @Override
    public void close() throws IOException {
        // Closing the listener makes accept() throw, which ends the accept loop. Closing the
        // accepted sockets ends any read still blocked in serve.
        server.close();
        for (Socket socket : accepted) {
            socket.close();
        }
    }

    /**
     * Daemon threads do not keep the JVM alive after the tests finish.
     */
    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                accepted.add(socket);
                int id = connections.incrementAndGet();
                daemon(() -> serve(socket, id));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket, int id) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // One pass handles one request. An empty line or end of stream where a request line
            // should start ends the connection.
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                // Index 0 is the method and index 1 is the target.
                String[] requestLine = line.split(" ");
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    int colon = header.indexOf(':');
                    // A header is split at its first colon, with spaces trimmed from both sides.
                    headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                // Exactly Content-Length bytes are read as the body, and none when the header is
                // absent.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
                Exchange exchange = new Exchange(id, requestLine[0], requestLine[1], headers, body);
                received.add(exchange);
                byte[] response = handler.apply(exchange);
                out.write(response);
                out.flush();
                // The response check is a substring search over all its bytes, body included. The
                // reconnect test relies on this to make the server hang up unseen by the client.
                if ("close".equalsIgnoreCase(headers.get("Connection"))
                        || new String(response, StandardCharsets.ISO_8859_1).contains("\r\nConnection: close\r\n")) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            // Runs on every exit path, so each connection's id is queued exactly once.
            closed.add(id);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads single bytes up to LF and returns null if the stream ends first, even after a
        // partial line.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                return null;
            }
            line.write(b);
        }
        // Drops the CR of a CRLF ending, so both CRLF and bare LF lines are accepted.
        return line.toString(StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

}

/*
 * Starts an HTTP server inside the process on the loopback address that answers /books with a
 * fixed JSON document. It then fetches that document through the request library, parses it as
 * JSON and prints the titles priced under 10. The server is started before the request and stopped
 * in finally, even when the request or the query throws.
 */
import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.sleepy.RequestFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fetches a JSON document from a small local service and queries it with a JSONPath.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The remote service's part: one JSON document on 127.0.0.1, on a free port.
        byte[] books = ("{\"store\":{\"book\":[{\"title\":\"Dune\",\"price\":9.5},"
                + "{\"title\":\"Emma\",\"price\":12},{\"title\":\"Ulysses\",\"price\":7}]}}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/books", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, books.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(books);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/books";
            JSON json = RequestFactory.noAuth(url).get().as(JSON.class);
            // Of the prices 9.5, 12 and 7, the filter keeps Dune and Ulysses.
            List<String> cheap = json.all("..book[price < 10].title");
            System.out.println("Books under 10: " + cheap);
        } finally {
            server.stop(0);
        }
    }
}

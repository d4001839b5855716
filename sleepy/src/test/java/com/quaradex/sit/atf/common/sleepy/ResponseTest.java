/*
 * Tests how a Response turns its body into other types and which status callbacks fire.
 * convertsTheBody serves a different body per path: Latin-1 text, JSON, a PNG, XML, and malformed
 * markup on a 400. It reads each one back with as(...), including through a converter registered
 * on EntityConverter and through an inline function. runsTheHandlersThatMatchTheStatus sends to a
 * 200 path and a 404 path and records which chained callbacks ran, and in what order.
 */
package com.quaradex.sit.atf.common.sleepy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaradex.sit.atf.common.json.JSON;
import com.quaradex.sit.atf.common.xml.XML;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ResponseTest {

    /**
     * A record compares by its text, so assertEquals can match the converted Word.
     */
    record Word(String text) {
    }

    @Test
    void convertsTheBody() throws Exception {
        // The image is 2 by 1 pixels with only the second pixel red. PNG is lossless, so that
        // pixel should read back unchanged.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 0, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        try (TestServer server = new TestServer(e -> switch (e.target()) {
            // "café" is sent as ISO-8859-1, where é is one byte that is not valid UTF-8, so
            // as(String) is expected to honour the declared charset.
            case "/latin" -> TestServer.reply(200, "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), "Content-Type: text/plain; charset=ISO-8859-1");
            case "/json" -> TestServer.reply(200, "{\"a\":{\"b\":[1,2]}}");
            case "/png" -> TestServer.reply(200, png.toByteArray(), "Content-Type: image/png");
            case "/xml" -> TestServer.reply(200, "<a><b>x</b></a>");
            default -> TestServer.reply(400, "bad <xml");
        })) {
            String url = server.url();
            assertEquals("caf\u00e9", RequestFactory.noAuth(url + "/latin").get().as(String.class));
            // The stub executor returns a null body, and as(String) is expected to give "" rather
            // than fail.
            assertEquals("", RequestFactory.noAuth(url, r -> new Response(204, new Headers(), null)).get().as(String.class));
            Response json = RequestFactory.noAuth(url + "/json").get();
            // The path "a.b.1" walks into object a, then array b, then index 1, which holds 2.
            assertEquals(2, (int) json.as(JSON.class).get("a.b.1"));
            // As a Map, the JSON is expected to come back as nested Maps and Lists.
            assertEquals(Map.of("b", List.of(1, 2)), json.as(Map.class).get("a"));
            try (InputStream is = json.as(InputStream.class)) {
                assertEquals("{\"a\":{\"b\":[1,2]}}", new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
            BufferedImage read = RequestFactory.noAuth(url + "/png").get().as(BufferedImage.class);
            assertEquals(2, read.getWidth());
            // The mask drops the alpha byte that getRGB includes.
            assertEquals(0xFF0000, read.getRGB(1, 0) & 0xFFFFFF);
            Response xml = RequestFactory.noAuth(url + "/xml").get();
            Element element = xml.as(Element.class);
            assertEquals("a", element.getTagName());
            assertEquals("x", element.getTextContent());
            // endsWith allows for text that toString may put before the element, such as an XML
            // declaration.
            assertTrue(xml.as(XML.class).toString().endsWith("<a><b>x</b></a>"));

            // The Word converter builds its value from the body read as a String.
            EntityConverter.getInstance().registerConverter(Word.class, r -> new Word(r.as(String.class)));
            // /bad falls to the default branch, so this is the 400 reply with malformed XML.
            Response bad = RequestFactory.noAuth(url + "/bad").get();
            assertEquals(new Word("bad <xml"), bad.as(Word.class));
            assertEquals("BAD <XML", bad.as(r -> r.as(String.class).toUpperCase()));
            // Thread has no converter, so as(Thread.class) is expected to throw RestException.
            assertThrows(RestException.class, () -> bad.as(Thread.class));
            // XMLFactory wraps the parser's error in IllegalArgumentException, and the test
            // expects it to pass through unwrapped.
            assertThrows(IllegalArgumentException.class, () -> bad.as(XML.class));
        }
    }

    @Test
    void runsTheHandlersThatMatchTheStatus() throws Exception {
        // /ok answers 200 and /gone answers 404.
        try (TestServer server = new TestServer(e -> TestServer.reply(e.target().equals("/ok") ? 200 : 404, ""))) {
            List<String> ran = new ArrayList<>();
            for (String path : List.of("/ok", "/gone")) {
                // Each callback is expected to run only when the status matches, while then(...)
                // runs for any status.
                RequestFactory.noAuth(server.url() + path).get()
                        .onSuccess(r -> ran.add("success"))
                        .onError(r -> ran.add("error"))
                        .on(200, r -> ran.add("200"))
                        .on(Status.valueOf(404), r -> ran.add("404"))
                        .then(r -> ran.add("then " + r.status()));
            }
            // For 200 the success, 200 and then callbacks run. For 404 the error, 404 and then
            // callbacks run, each in the order they were chained.
            assertEquals(List.of("success", "200", "then 200", "error", "404", "then 404"), ran);
        }
    }

}

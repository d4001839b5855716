package com.quaradex.sit.atf.common.sleepy.uri;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaradex.sit.atf.common.sleepy.Request;
import com.quaradex.sit.atf.common.sleepy.RequestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class URITest {

    @Test
    void parsesAndWritesBackAFullUrl() {
        String url = "https://user:p%40ss@example.com:8443/a/b%20c?x=1&y=two%26three&x=2#frag%20ment";
        URI uri = URI.build(url);
        assertEquals("https", uri.scheme());
        assertEquals("user", uri.username());
        assertEquals("p@ss", uri.password());
        assertEquals("example.com", uri.host());
        assertEquals(8443, uri.port());
        assertEquals("/a/b%20c", uri.path());
        assertEquals("x=1&x=2&y=two%26three", uri.query());
        assertEquals("frag ment", uri.fragment());
        assertEquals("https://user:p%40ss@example.com:8443/a/b%20c?x=1&x=2&y=two%26three#frag%20ment", uri.toString());
        assertEquals("https://example.com:8443/a/b%20c", uri.getBaseUri());
        assertEquals("http://h/p", URI.build("http://h:80/p?q=1").getBaseUri());
        assertEquals("/", URI.build("http://h").path());
        URI ipv6 = URI.build("http://[::1]:8080/p");
        assertEquals("[::1]", ipv6.host());
        assertEquals(8080, ipv6.port());
        assertEquals("http://[::1]:8080/p", ipv6.toString());
    }

    @Test
    void buildsPathsQueriesTemplatesAndFragments() {
        Request request = RequestFactory.noAuth("http://127.0.0.1:8080/base")
                .path("users", 7, List.of("x y", "a&b/c"), "\u20ac")
                .query("tag", List.of("a", "b"))
                .query("q", "a&b=c+d /?")
                .query("\u00fc", "\u00e9");
        assertEquals("http://127.0.0.1:8080/base/users/7/x%20y/a&b/c/%E2%82%AC"
                + "?tag=a&tag=b&q=a%26b%3Dc%2Bd%20%2F%3F&%C3%BC=%C3%A9", request.uri().toString());

        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> entry : request.uri().getQueryParams()) {
            params.add(entry.getKey() + "=" + entry.getValue());
        }
        assertEquals(List.of("tag=a", "tag=b", "q=a&b=c+d /?", "\u00fc=\u00e9"), params);

        request.removeQueryParam("tag").add("/items/{id}?sort={s}", 5, "a b").fragment("sec 1");
        assertEquals("/base/users/7/x%20y/a&b/c/%E2%82%AC/items/5", request.uri().path());
        assertEquals("q=a%26b%3Dc%2Bd%20%2F%3F&%C3%BC=%C3%A9&sort=a%20b", request.uri().query());
        assertEquals("http://127.0.0.1:8080/base/users/7/x%20y/a&b/c/%E2%82%AC/items/5"
                + "?q=a%26b%3Dc%2Bd%20%2F%3F&%C3%BC=%C3%A9&sort=a%20b#sec%201", request.uri().toString());

        request.set("/other/{x}#top", "y");
        assertEquals("http://127.0.0.1:8080/other/y#top", request.uri().toString());
        request.setPath("/new/path").query("k=v%21&e");
        assertEquals("http://127.0.0.1:8080/new/path?k=v!&e=#top", request.uri().toString());
        assertEquals("http://127.0.0.1:8080/base", request.resetURI().uri().toString());
        assertEquals("http://h/items/a%2Fb?q=x%26y%3Dz%23f", URI.build("http://h").add("/items/{id}?q={q}", "a/b", "x&y=z#f").toString());
        assertEquals("v=%2541", URI.build("http://h/p?v=%2541").query());
        assertEquals("f=x%3D1&v=%2541", URI.build("http://h/p").appendQuery("f=x=1&v=%2541").query());
        QueryParams merged = new QueryParams();
        merged.merge(URI.build("http://h/p?v=%2541").getQueryParams());
        assertEquals("v=%2541", merged.toString());
        assertNull(Encoder.decode(null));
        assertEquals("100%", Encoder.decode("100%"));
    }

}

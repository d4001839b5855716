/*
 * Tests the JSON wrapper: parsing from strings, bytes and streams, conversion from maps and
 * collections, reading and writing by dotted key paths, iteration, serialization and search by key
 * suffix. Only objects and arrays make a document, so a bare number or string is rejected. Scalars
 * come back as plain Java values and nested containers as JSON, as the forEach and findAll checks
 * show.
 */
package com.quaradex.sit.atf.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void parsesTextBytesStreamsAndCollections() {
        assertEquals(1, (int) JSON.parse("{\"a\":1}").get("a"));
        assertEquals(2, JSON.parse("[1,2]".getBytes(StandardCharsets.UTF_8)).size());
        assertEquals("x", JSON.parse(new ByteArrayInputStream("{\"s\":\"x\"}".getBytes(StandardCharsets.UTF_8))).get("s"));
        assertEquals("{}", JSONFactory.emptyObject().toString());
        assertEquals("[]", JSONFactory.emptyArray().toString());

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", "v");
        assertEquals("{\"k\":\"v\"}", JSONFactory.toJSON((Object) map).toString());
        assertEquals("[\"v\"]", JSONFactory.toJSON((Object) new ArrayList<>(List.of("v"))).toString());
        // A set converts to an array in its iteration order, so index 1 holds 2.
        JSON fromSet = JSONFactory.toJSON((Object) new LinkedHashSet<>(List.of(1, 2)));
        assertTrue(fromSet.isArray());
        assertEquals(2, (int) fromSet.get(1));

        assertThrows(JSONParseException.class, () -> JSON.parse("{\"a\":"));
        assertThrows(JSONParseException.class, () -> JSON.parse("{bad".getBytes(StandardCharsets.UTF_8)));
        // A top-level number is not a document, so parsing 42 fails like malformed text does.
        assertThrows(JSONParseException.class, () -> JSON.parse("42"));
        assertThrows(JSONParseException.class, () -> JSONFactory.toJSON((Object) "text"));
    }

    @Test
    void readsByDottedKeyPathPartsAndWholeArrays() {
        JSON json = JSON.parse("{\"a\":{\"b\":[{\"id\":1},{\"id\":2},\"x\"],\"c\":\"y\"}}");
        assertEquals("y", json.get("a.c"));
        assertEquals(2, (int) json.get("a.b.1.id"));
        assertEquals(2, (int) json.get("a", "b", 1, "id"));
        // # applies the rest of the path to each element; "x" has no id, so its slot is null
        // rather than dropped.
        assertEquals(java.util.Arrays.asList(1, 2, null), json.get("a.b.#.id"));
        // An index past the end or a key under a string gives null instead of throwing, while a
        // Double path part throws.
        assertNull(json.get("a.b.5"));
        assertNull(json.get("a.c.deeper"));
        assertThrows(JSONTraversalException.class, () -> json.get("a", 1.5));

        // hasKey accepts the same # paths as get.
        assertTrue(json.hasKey("a.b.#.id"));
        assertTrue(json.hasKey("a", "c"));
        assertFalse(json.hasKey("a.z"));

        JSON a = json.get("a");
        assertEquals(List.of("b", "c"), a.keys());
        assertEquals(2, a.size());
        assertFalse(a.isArray());
        JSON b = a.get("b");
        assertTrue(b.isArray());
        // An array's keys are its indices written as strings.
        assertEquals(List.of("0", "1", "2"), b.keys());
        assertTrue(b.hasKey(2));

        List<String> seen = new ArrayList<>();
        // The key-and-value form runs only on the object and the value-only form only on the
        // array; the expected list holds no "element" and no "entry".
        a.forEach((String key, Object value) -> seen.add(key + "=" + (value instanceof JSON ? "json" : value)));
        a.forEach((Object value) -> seen.add("element"));
        b.forEach((Object value) -> seen.add(String.valueOf(value)));
        b.forEach((String key, Object value) -> seen.add("entry"));
        assertEquals(List.of("b=json", "c=y", "{\"id\":1}", "{\"id\":2}", "x"), seen);
    }

    @Test
    void changesObjectsAndArrays() {
        JSON json = JSON.parse("{\"a\":{\"list\":[1,2]},\"items\":[{\"id\":1,\"secret\":\"s\"},{\"id\":2,\"secret\":\"t\"}]}");
        json.put("a.b", "x");
        json.put("top", 1);
        // # appends to the list and an index overwrites that element; index 7, past the end of
        // [9,2,3], changes nothing.
        json.put("a.list.#", 3);
        json.put("a.list.0", 9);
        json.put("a.list.7", 0);
        assertEquals("x", json.get("a.b"));
        assertEquals(1, (int) json.get("top"));
        assertEquals(List.of(9, 2, 3), json.get("a.list.#"));

        JSON list = json.get("a.list");
        // put(value) appends to an array, and removing index 10, which is out of range, is
        // ignored.
        list.put(4);
        list.remove(0);
        list.remove(10);
        assertEquals(List.of(2, 3, 4), json.get("a.list.#"));
        // A value with no key adds nothing to an object, so a, items and top stay three keys.
        json.put(5);
        assertEquals(3, json.size());

        json.remove("a.b");
        json.remove("a.list.1");
        // A # path removes secret from every element of items.
        json.remove("items.#.secret");
        assertFalse(json.hasKey("a.b"));
        assertEquals(List.of(2, 4), json.get("a.list.#"));
        assertEquals("[{\"id\":1},{\"id\":2}]", json.get("items").toString());
        assertThrows(JSONTraversalException.class, () -> json.put(null, 1));
    }

    @Test
    void writesCompactPrettyAndBytes() {
        JSON json = JSON.parse("{\"a\":[1,{\"b\":true}],\"c\":\"d\"}");
        assertEquals("{\"a\":[1,{\"b\":true}],\"c\":\"d\"}", json.toString());
        // toString(n) indents each level by n spaces and writes " : " between key and value; n of
        // 0 gives the compact form.
        assertEquals("{\n  \"a\" : [\n    1,\n    {\n      \"b\" : true\n    }\n  ],\n  \"c\" : \"d\"\n}", json.toString(2));
        assertEquals("{\n   \"c\" : \"d\"\n}", JSON.parse("{\"c\":\"d\"}").toString(3));
        assertEquals(json.toString(), json.toString(0));
        // serialize() gives the compact text as UTF-8 bytes.
        assertEquals(json.toString(), new String(json.serialize(), StandardCharsets.UTF_8));
    }

    @Test
    void findsAllByKeySuffix() {
        JSON json = JSON.parse("{\"a\":{\"id\":1,\"b\":{\"id\":2}},\"items\":[{\"id\":3}]}");
        // findAll matches keys whose path ends with the suffix, at any depth and inside arrays, in
        // document order; "a.b" returns the nested object as JSON.
        assertEquals(List.of(1, 2, 3), json.findAll("id"));
        assertEquals(List.of(2), json.findAll("b.id"));
        List<JSON> objects = json.findAll("a.b");
        assertEquals("{\"id\":2}", objects.get(0).toString());
    }

}

/*
 * Tests JSONBuilder, a fluent builder in which startObject and startArray step into a new
 * container and endObject and endArray step back out. The tests check the produced text for both
 * chained calls and lambda calls. They also check that fromJSON leaves its source untouched, that
 * a nested builder unwraps to the root's map, and that calls not fitting the current container
 * type throw JSONBuilderException.
 */
package com.quaradex.sit.atf.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaradex.sit.atf.common.json.JSONBuilder.JSONBuilderException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONBuilderTest {

    @Test
    void buildsNestedObjectsAndArrays() {
        JSONBuilder items = JSONBuilder.object().put("name", "x").putIfNotNull("none", null)
                .startArray("items").add(1).startObject().put("k", "v").endObject();
        // build() on a builder still inside the array gives the whole document from the root, and
        // putIfNotNull with a null value added no "none" key.
        assertEquals("{\"name\":\"x\",\"items\":[1,{\"k\":\"v\"}]}", items.build().toString());
        // delete("n") drops the key just put, and deleteFirst removes "a" from the inner array,
        // which leaves [["b"]].
        JSON doc = items.endArray().startObject("meta").put("n", 2).delete("n").put("m", 3).endObject()
                .startArray("nested").startArray().add("a").add("b").deleteFirst().endArray().endArray().build();
        assertEquals("{\"name\":\"x\",\"items\":[1,{\"k\":\"v\"}],\"meta\":{\"m\":3},\"nested\":[[\"b\"]]}", doc.toString());
    }

    @Test
    void buildsWithLambdas() {
        JSON doc = JSONBuilder.object(o -> {
            o.put("a", 1);
            // The lambda forms need no end call; each lambda only fills its own container.
            o.startArray("l", a -> a.add(2).startObject(e -> e.put("b", true)));
            o.startObject("m", m -> m.putAll(Map.of("c", "d")));
        });
        assertEquals("{\"a\":1,\"l\":[2,{\"b\":true}],\"m\":{\"c\":\"d\"}}", doc.toString());
        // deleteLast drops the 2 from [1,2] before the inner array [3] is added.
        JSON array = JSONBuilder.array(a -> a.addAll(List.of(1, 2)).deleteLast().startArray(inner -> inner.add(3)));
        assertEquals("[1,[3]]", array.toString());
    }

    @Test
    void copiesFromJSONAndUnwrapsTheRoot() {
        JSON original = JSON.parse("{\"a\":[1]}");
        JSON copy = JSONBuilder.fromJSON(original).put("b", 2).build();
        assertEquals("{\"a\":[1],\"b\":2}", copy.toString());
        // The original is still {"a":[1]}, so putting "b" on the copy did not reach it.
        assertEquals("{\"a\":[1]}", original.toString());
        assertEquals("[1,2]", JSONBuilder.fromJSON(JSON.parse("[1]")).add(2).build().toString());

        JSONBuilder root = JSONBuilder.object();
        JSONBuilder nested = root.startObject("x");
        // assertSame shows that a nested builder unwraps to the root's map, not to its own object.
        assertSame(root.unwrap(), nested.unwrap());
        assertEquals(Map.of("x", Map.of()), nested.unwrap());
    }

    @Test
    void rejectsMisuse() {
        // Each case calls an object-only method on an array builder or the reverse, or ends a
        // container that was never started.
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.array().put("a", 1));
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.object().add(1));
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.object().startObject());
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.array().startArray("a"));
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.object().endObject());
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.object().endArray());
        assertThrows(JSONBuilderException.class, () -> JSONBuilder.array().delete("k"));
    }

}

/*
 * Tests that compareSchemas matches two documents by the type at each path rather than by value,
 * and that toSchemaMap lists those pairs of path and type.
 */
package com.quaradex.sit.atf.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONSchemaCompareTest {

    private static final JSON LEFT = JSON.parse("{\"a\":1,\"b\":\"x\",\"c\":[{\"d\":true}]}");

    @Test
    void comparesTypesAndMissingKeys() {
        // Different values and an extra key "e" on the right still match, because 2.5 and 1 are
        // both numbers.
        assertTrue(JSONSchemaCompare.compareSchemas(LEFT, JSON.parse("{\"a\":2.5,\"b\":\"y\",\"c\":[{\"d\":false}],\"e\":1}"), false));
        // Changing a boolean to a string fails the match.
        assertFalse(JSONSchemaCompare.compareSchemas(LEFT, JSON.parse("{\"a\":1,\"b\":\"x\",\"c\":[{\"d\":\"no\"}]}"), false));
        JSON missing = JSON.parse("{\"a\":1}");
        assertFalse(JSONSchemaCompare.compareSchemas(LEFT, missing, false));
        // With true, keys missing on the right pass, but a present key whose type changes from
        // array to object still fails.
        assertTrue(JSONSchemaCompare.compareSchemas(LEFT, missing, true));
        assertFalse(JSONSchemaCompare.compareSchemas(LEFT, JSON.parse("{\"a\":1,\"b\":\"x\",\"c\":{}}"), true));
    }

    @Test
    void leavesNullValuesOutOfTheSchema() {
        // The root is the path "" and # stands for array elements; the null "a" gets no entry.
        assertEquals(Map.of("", Map.class, ".b", List.class, ".b.#", Number.class),
                JSONSchemaCompare.toSchemaMap(JSON.parse("{\"a\":null,\"b\":[1]}")));
    }

}

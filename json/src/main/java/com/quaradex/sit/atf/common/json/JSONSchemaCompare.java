/*
 * Compares the shape of two JSON documents. Each one is flattened into a sorted map from path to
 * value kind: Map, List, Number, String or Boolean. The check then passes only if every path on
 * the left has the same kind on the right. Paths that exist only on the right are ignored, so the
 * check is one-sided. Each mismatch is logged as an error before the method returns false.
 */
package com.quaradex.sit.atf.common.json;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JSONSchemaCompare {

    private static Logger log = LoggerFactory.getLogger(JSONSchemaCompare.class);

    /**
     * @param ignoreMissing - ignore the keys of left that are missing on the right.
     */
    public static boolean compareSchemas(JSON leftJSON, JSON rightJSON, boolean ignoreMissing) {
        Map<String, Class<?>> left = toSchemaMap(leftJSON);
        Map<String, Class<?>> right = toSchemaMap(rightJSON);

        return compareSchemas(left, right, ignoreMissing);
    }

    public static boolean compareSchemas(Map<String, Class<?>> left, Map<String, Class<?>> right, boolean ignoreMissing) {
        boolean failed = false;

        // Left {"a":1} gives "" as Map and ".a" as Number; right {"a":"x"} gives ".a" as String,
        // so the mismatch is logged and the result is false.
        for (Map.Entry<String, Class<?>> leftEntry : left.entrySet()) {
            Class<?> leftClass = leftEntry.getValue();
            Class<?> rightClass = right.get(leftEntry.getKey());

            // ignoreMissing skips only paths absent on the right; a different kind still fails.
            if (rightClass == null && ignoreMissing) {
                continue;
            } else if (leftClass.equals(rightClass)) {
                continue;
            }

            if (rightClass != null) {
                log.error("Schema validation failed for location: {}, expected: {}, found: {}",
                        leftEntry.getKey(), leftClass.getSimpleName(), rightClass.getSimpleName());
            } else {
                log.error("Schema validation failed for location: {}, expected: {}, found: *missing*",
                        leftEntry.getKey(), leftClass.getSimpleName());
            }
            failed = true;
        }

        // The loop does not stop at the first mismatch, so every failing path is logged.
        return !failed;

    }

    public static Map<String, Class<?>> toSchemaMap(JSON data) {
        return reduce(data, "");
    }

    private static Map<String, Class<?>> reduce(JSON json, String path) {
        Map<String, Class<?>> reduced = new TreeMap<String, Class<?>>();
        if (json.isArray()) {
            reduced.put(path, List.class);
        } else {
            reduced.put(path, Map.class);
        }

        for (String key : json.keys()) {
            String temp = path;
            if (!json.isArray()) {
                temp += "." + key;
            } else {
                // Every array element maps to the same ".#" path, and putAll lets later elements
                // overwrite earlier ones, so [1,"x"] records ".#" as String.
                temp += ".#";
            }

            Object o = json.get(key);
            if (o instanceof Number) {
                reduced.put(temp, Number.class);
            } else if (o instanceof String) {
                reduced.put(temp, String.class);
            } else if (o instanceof Boolean) {
                reduced.put(temp, Boolean.class);
            } else if (o instanceof JSON) {
                reduced.putAll(reduce((JSON) o, temp));
            } else {
                // Values of any other kind, null among them, are left out of the map and so are
                // never compared.
                log.info("Didn't put this into the map {}/{}, why?", temp, o);
            }
        }

        return reduced;
    }

}

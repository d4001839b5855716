/*
 * Builds a JSON tree out of plain LinkedHashMap and ArrayList containers. Each builder is fixed at
 * construction as either an object or an array, and calls meant for the other mode throw
 * JSONBuilderException. Every start call puts a new empty container inside the current one and
 * returns a child builder that links back to its parent. The matching end call returns that
 * parent. build and unwrap follow those links up to the root, so they return the whole tree
 * whichever nested builder they are called on.
 */
package com.quaradex.sit.atf.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class JSONBuilder {

    /**
     * Set only in object mode and array only in array mode; isArray says which one the methods
     * use.
     */
    private Map<String, Object> object;
    private List<Object> array;
    private boolean isArray = false;
    /**
     * The builder whose container holds this one, or null for a root; end calls return it and
     * build and unwrap climb through it.
     */
    private JSONBuilder previousBuilder = null;

    /**
     * Create empty Object Builder
     */
    public static JSONBuilder object() {
        return object(new LinkedHashMap<>());
    }

    /**
     * Other method for creating an object via lambda
     */
    public static JSON object(Consumer<JSONBuilder> consumer) {
        // The consumer gets the root builder, so build returns the whole tree even if nested
        // builders made inside the lambda are never ended.
        JSONBuilder builder = JSONBuilder.object();
        consumer.accept(builder);
        return builder.build();
    }

    public static JSONBuilder object(Map<String, Object> map) {
        Objects.requireNonNull(map);
        // The given map becomes the builder's storage as it is, so later put calls write straight
        // into the caller's map.
        return new JSONBuilder(null, map);
    }

    public static JSONBuilder array() {
        return array(new ArrayList<>());
    }

    public static JSON array(Consumer<JSONBuilder> consumer) {
        JSONBuilder builder = JSONBuilder.array();
        consumer.accept(builder);
        return builder.build();
    }

    public static JSONBuilder array(List<Object> list) {
        Objects.requireNonNull(list);
        return new JSONBuilder(null, list);
    }

    public static JSONBuilder fromJSON(JSON j) {
        Objects.requireNonNull(j);
        try {
            // Parses the text from j.toString() back into new Map or List values, so edits made
            // through the builder do not touch j; any failure here, including text Jackson
            // rejects, is rethrown as JSONBuilderException.
            ObjectMapper mapper = new ObjectMapper();
            if (j.isArray()) {
                // In this case just grab the list and make a builder
                List<Object> l = mapper.readValue(j.toString(), List.class);
                return JSONBuilder.array(l);
            } else {
                Map<String, Object> m = mapper.readValue(j.toString(), Map.class);
                return JSONBuilder.object(m);
            }
        } catch (Exception e) {
            throw new JSONBuilderException("Could not create builder from JSON", e);
        }
    }

    private JSONBuilder(JSONBuilder previous, Map<String, Object> o) {
        this.isArray = false;
        this.object = o;
        this.previousBuilder = previous;
    }

    private JSONBuilder(JSONBuilder previous, List<Object> a) {
        this.isArray = true;
        this.array = a;
        this.previousBuilder = previous;
    }

    // ---- AddBuilders

    public JSONBuilder startObject(String key) {
        if (isArray) {
            throw new JSONBuilderException("Can't start a keyed object in an array, use startObject()");
        }
        // Add a new object in the current structure
        Map<String, Object> m = new LinkedHashMap<>();
        // Map.put replaces whatever was already under the key, so starting "a" twice leaves only
        // the second, empty object.
        object.put(key, m);
        // Return a new JSONBuilder pinned to the current top with the new object
        return new JSONBuilder(this, m);
    }

    public void startObject(String key, Consumer<JSONBuilder> consumer) {
        // Returns nothing, so the caller goes on with this builder; the child needs no endObject.
        consumer.accept(startObject(key));
    }

    public JSONBuilder startObject() {
        if (!isArray) {
            throw new JSONBuilderException("Can't start an object in an object without a key, use startObject(key)");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        array.add(m);
        return new JSONBuilder(this, m);
    }

    public void startObject(Consumer<JSONBuilder> consumer) {
        consumer.accept(startObject());
    }

    public JSONBuilder endObject() {
        if (isArray) {
            throw new JSONBuilderException("Can't end object when this is an array, use endArray()");
        }
        if (previousBuilder == null) {
            throw new JSONBuilderException("you never started an object");
        }
        // The parent may be in array mode, for example after
        // startArray().startObject().endObject().
        return previousBuilder;
    }

    public JSONBuilder startArray(String key) {
        if (isArray) {
            throw new JSONBuilderException("Can't start a keyed array in an array, use startArray()");
        }
        // Add a new list in the current structure
        List<Object> a = new ArrayList<>();
        object.put(key, a);
        // Return a new JSONBuilder pinned to the current top with the new object
        return new JSONBuilder(this, a);
    }

    public void startArray(String key, Consumer<JSONBuilder> consumer) {
        consumer.accept(startArray(key));
    }

    public JSONBuilder startArray() {
        if (!isArray) {
            throw new JSONBuilderException("Can't start an array in an object without a key, use startObject(key)");
        }
        List<Object> a = new ArrayList<>();
        array.add(a);
        return new JSONBuilder(this, a);
    }

    public void startArray(Consumer<JSONBuilder> consumer) {
        consumer.accept(startArray());
    }

    public JSONBuilder endArray() {
        if (!isArray) {
            throw new JSONBuilderException("Can't end array when this is an object, use endObject()");
        }
        if (previousBuilder == null) {
            throw new JSONBuilderException("you never started an array");
        }
        return previousBuilder;
    }

    // ---- End AddBuilders

    /**
     * Only add if not NULL
     */
    public JSONBuilder putIfNotNull(String key, Object value) {
        // A null value returns at once, before put checks the mode, so a null never fails even on
        // an array builder.
        if (value != null) {
            put(key, value);
        }

        return this;
    }

    public JSONBuilder put(String key, Object value) {
        if (isArray) {
            throw new JSONBuilderException("Can't use put for arrays, use add(value)");
        }
        // A null value is stored here, unlike in putIfNotNull.
        object.put(key, value);
        return this;
    }

    public JSONBuilder add(Object value) {
        if (!isArray) {
            throw new JSONBuilderException("Can't use add for objects, use add(key, value)");
        }
        array.add(value);
        return this;
    }

    public JSONBuilder putAll(Map<String, Object> inputObject) {
        if (isArray) {
            throw new JSONBuilderException("Can't use putAll for arrays, use addAll(array)");
        }
        object.putAll(inputObject);
        return this;
    }

    public JSONBuilder addAll(Collection<Object> inputList) {
        if (!isArray) {
            throw new JSONBuilderException("Can't use addAll for objects, use putAll(object)");
        }
        array.addAll(inputList);
        return this;
    }

    public JSONBuilder delete(String key) {
        if (isArray) {
            throw new JSONBuilderException("Can't delete a key from an array, use delete(index)");
        }
        object.remove(key);
        return this;
    }

    public JSONBuilder deleteFirst() {
        // Goes through delete(int), so the mode check applies; on an empty array List.remove(0)
        // throws IndexOutOfBoundsException.
        return delete(0);
    }

    public JSONBuilder deleteLast() {
        // With three elements this removes index 2; on an empty array the index is -1 and
        // List.remove throws.
        return delete(array.size() - 1);
    }

    public JSONBuilder delete(int position) {
        if (!isArray) {
            throw new JSONBuilderException("Can't delete an index from an object, use delete(key)");
        }
        // Because position is an int, List.remove drops the element at that index, not an element
        // equal to it.
        array.remove(position);
        return this;
    }

    public JSON build() {
        // From a builder reached by object().startObject("a").startArray("b"), the walk climbs two
        // levels and returns the root object holding a.b.
        JSONBuilder temp = this;

        // Walk up the list to the root
        while (temp.previousBuilder != null) {
            temp = temp.previousBuilder;
        }

        if (temp.isArray) {
            return JSONFactory.toJSON(temp.array);
        } else {
            return JSONFactory.toJSON(temp.object);
        }
    }

    /**
     * Gives back the root's own map or list rather than a wrapper, so later builder calls keep
     * changing what was returned.
     */
    public Object unwrap() {
        JSONBuilder temp = this;

        // Walk up the list to the root
        while (temp.previousBuilder != null) {
            temp = temp.previousBuilder;
        }

        if (temp.isArray) {
            return temp.array;
        } else {
            return temp.object;
        }
    }

    public static class JSONBuilderException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public JSONBuilderException(String message) {
            super(message);
        }

        public JSONBuilderException(String message, Throwable t) {
            super(message, t);
        }

    }

}

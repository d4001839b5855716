/*
 * Central place for creating JSON values. The parse overloads hand text, bytes or a stream to
 * JacksonHelper and ask for a JSON result. toJSON wraps a Map or List that is already in memory in
 * a CollectionBasedJSON, and emptyObject and emptyArray parse fixed literals.
 */
package com.quaradex.sit.atf.common.json;

import com.quaradex.sit.atf.common.json.impl.CollectionBasedJSON;
import com.quaradex.sit.atf.common.json.impl.JacksonHelper;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JSONFactory {

    private JSONFactory() {
    }

    private static final String EMPTY_OBJECT = "{}";
    private static final String EMPTY_ARRAY = "[]";

    public static JSON parse(String j) {
        return JacksonHelper.parseObjectFromJSON(j, JSON.class);
    }

    public static JSON parse(InputStream is) {
        return JacksonHelper.parseObjectFromJSON(is, JSON.class);
    }

    public static JSON parse(byte[] jBytes) {
        return JacksonHelper.parseObjectFromJSON(jBytes, JSON.class);
    }

    /**
     * Chooses by runtime type. A null argument fails every instanceof test and reaches the else
     * branch, where getClass throws NullPointerException.
     */
    public static JSON toJSON(Object o) {
        if (o instanceof Map) {
            // The cast is unchecked, so map keys are not checked to be Strings.
            return toJSON((Map<String, Object>) o);
        } else if (o instanceof List) {
            return toJSON((List<Object>) o);
        } else if (o instanceof Collection) {
            // A collection that is not a List, such as a Set, is copied into a LinkedList in its
            // iteration order.
            List<Object> l = new LinkedList<Object>((Collection<Object>) o);
            return toJSON(l);
        } else {
            throw new JSONParseException("Can't turn this: " + o.getClass() + ", into a JSON object");
        }
    }

    public static JSON toJSON(Map<String, Object> o) {
        return new CollectionBasedJSON(o);
    }

    public static JSON toJSON(List<Object> o) {
        return new CollectionBasedJSON(o);
    }

    public static JSON emptyObject() {
        return JSONFactory.parse(EMPTY_OBJECT);
    }

    public static JSON emptyArray() {
        return JSONFactory.parse(EMPTY_ARRAY);
    }

}

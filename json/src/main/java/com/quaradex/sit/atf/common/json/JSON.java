package com.quaradex.sit.atf.common.json;

import com.quaradex.sit.atf.common.json.impl.JacksonHelper;
import com.quaradex.sit.atf.common.json.path.JSONPath;

import java.io.InputStream;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface JSON {


    /**
     * Get a given item from a key, key happens to be dot-delimited path
     */
    default <T> T get(String dottedKey) {
        // The key is split on literal dots, so "a.b.0" becomes the path ["a","b","0"]. Every
        // segment stays a String, and a key that itself contains a dot can't be reached this way.
        String[] path = dottedKey.split("\\.");
        // The cast hands the segments over as the varargs path array itself.
        return this.get((Object[]) path);
    }

    /**
     * Materialize a JSON object with the given path
     */
    <T> T get(Object... path);

    /**
     * Get all items found using a jsonPath
     */
    <T> List<T> findAll(String jsonPath);

    /**
     * Put a value in a key (dotted path)
     */
    void put(String key, Object value);

    /**
     * Add this value to an array
     */
    void put(Object value);

    /**
     * delete a value from a key (dotted path)
     */
    void remove(String key);

    /**
     * Remove from array at x
     */
    void remove(int i);

    /**
     * Pretty-prints the JSON text using the given number of tabs.
     */
    default String toString(int tabs) {
        return JacksonHelper.prettyString(this, tabs);
    }

    default boolean hasKey(String dottedKey) {
        return hasKey(dottedKey.split("\\."));
    }

    boolean hasKey(Object... path);

    /**
     * Get keys of this object, if array, just return a list of indexes
     */
    List<String> keys();

    /**
     * Get the size of this object, or array
     */
    int size();

    /**
     * True if this is an array, false if object
     */
    boolean isArray();

    // *************************************************************************************
    // JSONPath methods
    // *************************************************************************************
    /**
     * Allows keys to be searched using a jsonPath
     */
    default <T> List<T> all(String jsonPath) {
        return JSONPath.all(this, jsonPath);
    }

    /**
     * Allows keys to be searched using a jsonPath template
     */
    default <T> List<T> all(String jsonPathTemplate, Object... inputs) {
        String jsonPath = JSONPath.template(jsonPathTemplate, inputs);
        return JSONPath.all(this, jsonPath);
    }

    /**
     * Search for a key using a jsonPath, return the very first item found using the json-path
     */
    default <T> T one(String jsonPath) {
        return JSONPath.one(this, jsonPath);
    }

    /**
     * Same as {@link #one(String)} but allows you to use a template to generate the jsonPath
     */
    default <T> T one(String jsonPathTemplate, Object... inputs) {
        String jsonPath = JSONPath.template(jsonPathTemplate, inputs);
        return JSONPath.one(this, jsonPath);
    }

    /**
     * Does nothing for arrays. Each value is fetched through the dotted-key get, so a key
     * containing a dot is split into a path.
     */
    default <T> void forEach(BiConsumer<String, T> action) {
        if (!isArray()) {
            keys().forEach(key -> {
                T val = get(key);
                action.accept(key, val);
            });
        }
    }

    /**
     * Does nothing for objects. Indexes are boxed and passed as one-element paths to
     * get(Object...).
     */
    default <T> void forEach(Consumer<T> action) {
        if (isArray()) {
            for (int i = 0; i < this.size(); i++) {
                T val = get(i);
                action.accept(val);
            }
        }
    }

    default byte[] serialize() {
        return JacksonHelper.toJSONBytes(this);
    }

    // *************************************************************************************
    // Static creators
    // *************************************************************************************
    static JSON parse(String j) {
        return JSONFactory.parse(j);
    }

    static JSON parse(byte[] jBytes) {
        return JSONFactory.parse(jBytes);
    }

    static JSON parse(InputStream is) {
        return JSONFactory.parse(is);
    }

}

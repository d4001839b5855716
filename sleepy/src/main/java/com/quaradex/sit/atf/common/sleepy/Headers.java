/*
 * Holds HTTP headers as an insertion-ordered map from each name to a list of values, so one name
 * can carry several values. Names are compared exactly, including case, so "content-type" and
 * Content-Type are different keys. get returns only the first value, while iteration yields one
 * name/value pair per value. Typed accessors such as contentLength and contentType read the common
 * headers through get.
 */
package com.quaradex.sit.atf.common.sleepy;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class Headers implements Iterable<Map.Entry<String, String>> {

    public static final String AUTHORIZATION = "Authorization";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String HOST = "Host";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String CONNECTION = "Connection";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_ENCODING = "Content-Encoding";

    private final Map<String, List<String>> headers;

    /**
     * Only the map is copied; the value lists are shared with the caller, so later add calls
     * append to the caller's own lists.
     */
    public static Headers fromMap(Map<String, List<String>> map) {
        Headers headers = new Headers();
        headers.headers.putAll(map);
        return headers;
    }

    public Headers() {
        headers = new LinkedHashMap<>();
    }

    public void add(String keyValueHeaderString) {
        // Splits at the first colon only, so "X-Ref: a:b" gives name "X-Ref" and value "a:b". A
        // string with no colon adds the trimmed name with a null value.
        String[] header = keyValueHeaderString.split(":", 2);
        if (header.length > 1)
            add(header[0].trim(), header[1].trim());
        else if (header.length > 0)
            add(header[0].trim(), null);
    }

    public void add(String headerName, String headerValue) {
        if (!headers.containsKey(headerName))
            headers.put(headerName, new LinkedList<>());
        headers.get(headerName).add(headerValue);
    }

    /**
     * Drops every existing value for the name before adding, leaving exactly one.
     */
    public void set(String headerName, String headerValue) {
        remove(headerName);
        add(headerName, headerValue);
    }

    public void remove(String headerName) {
        headers.remove(headerName);
    }

    public String get(String headerName) {
        if (headers.containsKey(headerName) && headers.get(headerName).size() > 0)
            return headers.get(headerName).iterator().next();
        else
            return null;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it alter these
     * headers. An unknown name gives an immutable empty list.
     */
    public Collection<String> getAll(String headerName) {
        if (headers.containsKey(headerName)) {
            return headers.get(headerName);
        } else {
            return Collections.emptyList();
        }
    }


    public void host(String host) {
        set(HOST, host);
    }

    /**
     * A missing header counts as 0; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int contentLength() {
        String contentLength = get(CONTENT_LENGTH);
        if (contentLength != null)
            return Integer.valueOf(contentLength);
        else
            return 0;
    }

    public void authorization(String authHeader) {
        set(AUTHORIZATION, authHeader);
    }

    public String transferEncoding() {
        return get(TRANSFER_ENCODING);
    }

    public String connection() {
        return get(CONNECTION);
    }

    public String contentType() {
        return get(CONTENT_TYPE);
    }

    public boolean hasHeader(String headerName) {
        return headers.containsKey(headerName);
    }

    /**
     * Each value list is copied, but the result is a HashMap, so the insertion order kept here is
     * lost.
     */
    public Map<String,List<String>> toMap(){
        Map<String,List<String>> map = new HashMap<>();
        for(String key : headers.keySet()){
            if(!map.containsKey(key))
                map.put(key,new LinkedList<>());
            map.put(key,new LinkedList<>(headers.get(key)));
        }
        return map;
    }

    public void clear() {
        headers.clear();
    }

    public Iterator<Map.Entry<String, String>> iterator() {
        // Produces one entry per value. For example, Accept with two values yields two entries
        // with the same key, in insertion order.
        Stream<Map.Entry<String, String>> s = headers.keySet().stream().flatMap(key -> headers.get(key).stream().map(v -> new AbstractMap.SimpleEntry<>(key, v)));
        return s.iterator();
    }

    public String toString() {
        return headers.toString();
    }
}

/*
 * Keeps query terms as decoded keys, each mapped to a list of values, in the order the keys first
 * arrived. Query strings from set or append are split on "&" and "=", and maps come in through
 * set. Each term ends up in param, which decodes the key and value and then either replaces the
 * key's list or extends it. toString encodes every key and value back into one query string. The
 * iterator yields one entry per value, so a key with two values appears twice.
 */
package com.quaradex.sit.atf.common.sleepy.uri;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Manages a collection of URL query terms.
 */
public class QueryParams implements Iterable<Map.Entry<String, String>> {
    
    private static final int BUF_SIZE = 100;
    private static final String AMP = "&";
    private static final String EQUAL = "=";
    /**
     * A list per key lets a key repeat, as in "a=1&a=2". LinkedHashMap keeps a replaced key at its
     * first position.
     */
    private Map<String, List<String>> queryTerms = new LinkedHashMap<>();

    public QueryParams() {}

    /**
     * Clears every term before parsing, so the terms of an earlier query are lost.
     */
    public void set(String query) {
        queryTerms.clear();
        append(query);
    }

    /**
     * A null map leaves the terms empty. Each entry goes through param with replace set, so each
     * key of the map keeps one value.
     */
    public void set(Map<String, String> queryTerms) {
        this.queryTerms.clear();
        if(queryTerms == null){
            return;
        }
        for (Map.Entry<String, String> query : queryTerms.entrySet()) {
            param(query.getKey(), query.getValue());
        }
    }

    public void append(String query) {
        if(query == null || query.isEmpty()){ return; }
        String[] parts = query.split(AMP);
        for (String entry : parts) {
            // Limit 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and value "b=c".
            // A term with no '=' gets a null value. param decodes key and value, once.
            String[] split = entry.split(EQUAL, 2);
            if (split.length == 2) {
                param(split[0].trim(), split[1].trim(), false);
            } else if (split.length == 1) {
                param(split[0].trim(), null, false);
            }
        }
    }

    public void param(String key, String value) {
        param(key, value, true);
    }

    /**
     * With replace true a new list drops the key's earlier values. With false the value joins any
     * existing list, so param("a","1",false) and then param("a","2",false) give a=[1,2].
     */
    public void param(String key, String value, boolean replace) {
        String temp = Encoder.decode(key);
        if(!queryTerms.containsKey(temp) || replace){
            queryTerms.put(temp, new LinkedList<>());
        }
        queryTerms.get(temp).add(Encoder.decode(value));
    }

    /**
     * The key is used as given, not decoded, so it must match the decoded form that param stored.
     */
    public void removeQuery(String key) {
        queryTerms.remove(key);
    }

    public void merge(QueryParams other) {
        // Terms are added without replacing, so values already here are kept. They are held
        // decoded, so they are encoded for param to decode back as they are.
        other.forEach(term -> param(Encoder.QUERY_PARAM.encode(term.getKey()), Encoder.QUERY_PARAM.encode(term.getValue()), false));
    }

    public boolean isEmpty() {
        return queryTerms.isEmpty();
    }

    @Override
    public String toString() {
        if (queryTerms == null || queryTerms.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(BUF_SIZE);
            // Each value gets its own key=value pair. A null value writes the key and "=" with
            // nothing after them, so "a&b=1" prints as "a=&b=1".
            for (String key : queryTerms.keySet()) {
                for (Object val : queryTerms.get(key)) {
                    if (sb.length() > 0) {
                        sb.append(AMP);
                    }
                    sb.append(Encoder.QUERY_PARAM.encode(key));
                    sb.append(EQUAL);
                    if (val != null) {
                        sb.append(Encoder.QUERY_PARAM.encode(String.valueOf(val)));
                    }
                }
            }
            return sb.toString();
        }
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // The entries are built from the live map when iterator is called. The values stay decoded
        // and may be null.
        Stream<Map.Entry<String, String>> s = queryTerms.keySet().stream().flatMap(key -> queryTerms.get(key).stream().map(v -> new AbstractMap.SimpleEntry<>(key, v)));
        return s.iterator();
    }

}

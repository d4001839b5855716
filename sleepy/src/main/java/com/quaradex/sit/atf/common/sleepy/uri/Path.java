/*
 * Holds a URL path as a list of segment objects and turns them into one string only when toString
 * is called. set replaces the list with at most one string. append adds objects, opening
 * collections and arrays one level. toString splits each segment on "/", drops the empty pieces,
 * decodes and then encodes each piece, and joins the pieces with a leading "/".
 */
package com.quaradex.sit.atf.common.sleepy.uri;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Representation of a URL path that gracefully appends and translates path segments into single strings.
 *
 */
public class Path {

    public static final String PATH_SEPERATOR = "/";

    /**
     * Segments may be any objects; String.valueOf turns them into text only when the path is
     * printed.
     */
    private List<Object> pathSegments = new LinkedList<>();

    public void set(String path) {
        pathSegments = new LinkedList<>();
        if (path != null && !path.isEmpty()) {
            pathSegments.add(path);
        }
    }

    public void append(Object... segments) {
        for (Object segment : segments) {
            // Only one level is flattened, so a list inside a list is added as a single object and
            // printed by its own toString.
            if (segment instanceof Collection) {
                ((Collection<?>)segment).forEach(pathSegments::add);
            } else if (segment instanceof Object[]) {
                Object[] array = (Object[]) segment;
                Collections.addAll(pathSegments, array);
            } else {
                pathSegments.add(segment);
            }
        }
    }

    @Override
    public String toString() {
        // Because empty pieces are dropped, segments "a/" and "/b" give "/a/b" and a path of only
        // "/" gives "/", the same as an empty one.
        if (pathSegments.isEmpty()){
            return PATH_SEPERATOR;
        } else {
            return pathSegments.stream()
                    .flatMap(object -> Stream.of(String.valueOf(object).split(PATH_SEPERATOR)))
                    .filter(s -> !s.isEmpty())
                    .map(Encoder::decode)
                    .map(Encoder.PATH_SEGMENT::encode)
                    .collect(Collectors.joining(PATH_SEPERATOR, PATH_SEPERATOR, ""));
        }
    }
}

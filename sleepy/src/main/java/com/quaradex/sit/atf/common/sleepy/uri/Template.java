/*
 * Fills "{...}" placeholders in a URI template with encoded values and folds the result into a
 * URI. fill replaces placeholders from left to right, one per value. merge parses the filled
 * string with URI.build, then copies its path and query into the target, either replacing or
 * appending them.
 */
package com.quaradex.sit.atf.common.sleepy.uri;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for filling URI templates with values.
 *
 */
public class Template {

    /**
     * The reluctant ".*?" ends each placeholder at the first "}", so "{a}/{b}" gives two matches,
     * not one.
     */
    private static final Pattern templatePattern = Pattern.compile("\\{.*?\\}");

    private Template(){}

    public static void merge(URI other, boolean overwrite, String template, Object[] values) {
        String partialUri = fill(template, values);
        URI p = URI.build(partialUri);
        if (overwrite) {
            other.setPath(p.path());
            other.setQuery(p.query());
        } else {
            other.appendPath(p.path());
            other.appendQuery(p.query());
        }
        // The template's fragment replaces the target's in both modes, even when the template has
        // none.
        other.fragment(p.fragment());
    }

    public static String fill(String template, Object... values) {
        Objects.requireNonNull(template, "Can not fill a null template");
        if(values.length == 0 || template.isEmpty()){ return template; }
        Matcher m = templatePattern.matcher(template);
        StringBuffer sb = new StringBuffer(template.length() + 24);
        int i = 0;
        // Extra values are ignored and extra placeholders are left as written, so fill("/{a}/{b}",
        // 1) gives "/1/{b}".
        while (m.find() && i < values.length) {
            Object value = values[i++];
            // Values are encoded, so a '/', '?', '&', '=' or '#' in one stays inside its placeholder
            // when the result is parsed. Quoting keeps "$" in values literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(Encoder.QUERY_PARAM.encode(String.valueOf(value))));
        }
        m.appendTail(sb);
        if(sb.length() == 0){ sb.append(template); }
        return sb.toString();
    }
}

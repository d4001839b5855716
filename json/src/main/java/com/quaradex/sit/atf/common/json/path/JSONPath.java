package com.quaradex.sit.atf.common.json.path;

import com.quaradex.sit.atf.common.json.JSON;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Take advantage of an XPath type implementation for JSON Paths, but do so using the
 * {@link JSON} interface, giving {@link JSON} implementers free capabilities
 */
public class JSONPath {

	private static final int MAX_ENTRIES = 100;
	/**
	 * Access-ordered LinkedHashMap used as a cache of the 100 most recently used parsed paths. The
	 * least recently used entry is dropped after the 101st is added.
	 */
	private static Map<String, Path> pathCache = Collections.synchronizedMap(
			new LinkedHashMap<String, Path>(MAX_ENTRIES+1, .75F, true) {
				private static final long serialVersionUID = 1L;

				// This method is called just after a new entry has been added
			    @Override
			    public boolean removeEldestEntry(Map.Entry<String, Path> eldest) {
			        return size() > MAX_ENTRIES;
			    }
			});
	
	public static <T> List<T> all(JSON json, String jsonPath) {
		// Parsed Paths are reused across calls and threads, so a Path must not keep per-call
		// state.
		return pathCache.computeIfAbsent(jsonPath, JSONPath::genPath).all(json);
	}
	public static <T> T one(JSON json, String jsonPath) {
		return pathCache.computeIfAbsent(jsonPath, JSONPath::genPath).one(json);
	}
	
	private static Path genPath(String jsonPath) {
		return PathParser.parse(jsonPath);
	}
	
	/**
	 * Non-greedy, so "{a}{b}" gives two placeholders rather than one.
	 */
	private static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{.*?\\}");
	/**
	 * replaces the `{...}` portions of the template, with the values provided as args.
	 * 
	 * @param template - a String to template
	 * @param values - the values to use
	 * 
	 * @return the templated String
	 */
	public static String template(String template, Object...values) {
		// With no values, the braces are left untouched.
		if (values == null || values.length == 0) {
            // no variables specified - just return template
            return template;
        }

        StringBuilder builder = new StringBuilder();
        int n = 0; // represents the count and order in which each argument is used
        int i = 0; // represents the position in the original template that we're looking at
        Matcher matcher = TEMPLATE_PATTERN.matcher(template);
        while (matcher.find()) {
        	// Placeholders take values strictly in order, and there must be at least as many
        	// values as placeholders. Extra values are ignored. Example: template("a{x}b{y}", 1,
        	// 2) gives "a1b2", and a null value becomes "null".
        	String replacement = String.valueOf(values[n++]);
            builder.append(template.substring(i, matcher.start()));
            if (replacement == null) {
                // keep pattern since we weren't able to supply a replacement value
                builder.append(matcher.group(0));
            } else {
                // insert replacement
                builder.append(replacement);
            }
            // advance the starting index in the reference pattern
            i = matcher.end();
        }
        // append rest of pattern (or all of pattern if no variables)
        builder.append(template.substring(i, template.length()));
        return builder.toString();
	}

}

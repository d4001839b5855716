package com.quaradex.sit.atf.common.json.path;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a path expression such as ".store.book[id = 12]..title" into Segments.
 */
public class PathParser {

	public static Path parse(String expression) {
		List<Segment> segments = recurse(expression);
		return new Path(segments);
	}
	
	/**
	 * Recursion goes one level per segment. Each remainder starts with its own '.' or '..'.
	 */
	private static List<Segment> recurse(String expression) {
		List<Segment> segments = new ArrayList<>();
		
		// break off the beginning segment
		String[] temp = breakSegments(expression);
		
		// parse it, and add it
		Segment segment = Segment.parse(temp[0]);
		segments.add(segment);
		// also pass the rest back in if it's existent
		if (temp[1] != null)
			segments.addAll(recurse(temp[1]));
			
		return segments;
	}
	

	/**
	 * splits off the first segment of the expression, returning it together with
	 * the remainder (or {@code null} if there is no remainder)
	 */
	private static String[] breakSegments(String expression) {
		// need to start at 1, if the first char is '.' (ONLY FIRST CHAR)
		int start = 0;
		// The segment's own leading dots must not be taken as the next split point.
		if (expression.startsWith(".")) {
			start = 1;
		}
		if (expression.startsWith("..")) {
			start = 2;
		}
		// next, we iterate the expression from start on; whenever we see another '.'
		// outside of a condition, we break it up
		int conditionDepth = 0;
		// Dots inside brackets, e.g. [x = 1.5], do not split, because they are seen with
		// conditionDepth above 0.
		for (int i=start;i<expression.length();i++) {
			char c = expression.charAt(i);
			// keep up with condition info
			if ((c == '.') && (conditionDepth == 0)) {
				// Splits before this dot, e.g. ".book[id = 12]..title" gives ".book[id = 12]" and
				// "..title".
				String[] temp = new String[2];
				// 0 through i (exclusive)
				temp[0] = expression.substring(0, i);
				// i inclusive to the end
				temp[1] = expression.substring(i);
				return temp;
			} else if (c == '[') {
				conditionDepth++;
			} else if (c == ']') {
				conditionDepth--;
			}
			
			if (conditionDepth < 0) {
				throw new JSONPathException("Invalid path (unbalanced condition brackets): " + expression);
			}
		}
		
		// An unclosed '[' is reported here, once the whole expression has been scanned.
		if (conditionDepth != 0) {
			throw new JSONPathException("Invalid path (unbalanced condition brackets): " + expression);
		}
		
		// found no more, so return the whole expression with no remainder
		return new String[]{ expression, null };
	}
}

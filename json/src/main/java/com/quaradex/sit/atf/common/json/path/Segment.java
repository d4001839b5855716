package com.quaradex.sit.atf.common.json.path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a segment of a path. Each segment of a path is separated by a particular within the path; one single 
 * {@literal '.'} denotes a direct descendant, and two {@literal '..'} denotes recursion, where any decendant,
 * an infinite depth, is evaluated to find the element being searched. The presence of square {@code [ ]}
 * indicates conditions, which must be satisfied <i>at that level</i>.<br>
 * 
 * Example path: {@literal .store.book[id = 12].price..title[value=321]}<br>
 * In this path, we have 4 different segments separated by the various dots:<br>
 * <li>1: {@literal store}
 * <li>2: {@literal book[id = 12]}
 * <li>3: {@literal price}
 * <li>4: {@literal .title[value=321]} (so named for recursion)
 */
public class Segment {

	/**
	 * Parses a single segment as produced by PathParser, e.g. "..title[value=321]".
	 */
	public static Segment parse(String segmentString) {
		// check first '.', then any more till past name to finish
		// parse name to start of condition OR end of string
		
		// check if does start with '.'; if not, bail fast
		if (!segmentString.startsWith(".")) {
			throw new JSONPathException("Invalid segment string (must start with '.'): " + segmentString);
		}
		
		// Two leading dots make the segment search at any depth.
		boolean recursive = segmentString.startsWith("..");
		String name = parseName(segmentString);
		
		List<Condition> conditions = new ArrayList<>();
		
		// find & process conditions
		if (segmentString.contains("[")) {
			
			// Conditions must run to the end of the segment; the text between the first '[' and
			// the last ']' is parsed.
			if (!segmentString.endsWith("]")) {
				throw new JSONPathException("Segment condition not properly ended (missing ']'): " + segmentString);
			}
			
			// get the substring between [ and ]
			String conditionString = segmentString.substring(segmentString.indexOf('[') + 1,
					segmentString.length() - 1);
			conditions = Condition.parseConditions(conditionString);
			
		}
		
		// finally, build the segment
		return new Segment(recursive, name, conditions);
	}
	
	private boolean recursive = false;
	private String name;
	private List<Condition> conditions;
	
	public Segment(boolean recursive, String name, List<Condition> conditions) {
		this.recursive = recursive;
		this.name = name;
		this.conditions = conditions;
	}


	public boolean isRecursive() {
		return recursive;
	}


	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public boolean hasConditions() {
		return conditions != null && !conditions.isEmpty();
	}
	
	
	public List<Condition> getConditions() {
		return conditions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(".");
		if (recursive) {
			sb.append(".");
		}
		sb.append(name);
		
		if (hasConditions()) {
			sb.append("[");
			// hasConditions() guarantees at least one condition, so the first next() can't fail.
			Iterator<Condition> it = conditions.iterator();
			sb.append(it.next());
			while(it.hasNext()) {
				sb.append(", ").append(it.next());
			}
			sb.append("]");
		}
		
		return sb.toString();
	}
	
	/**
	 * Example: "..title[value=321]" gives ".title" from getBetween, and then "title" once the dots
	 * are stripped.
	 */
	private static String parseName(String segmentString) {
		String temp = segmentString;
		
		// first, check if there's a condition
		boolean hasCondition = segmentString.contains("[");
		if (hasCondition) {
			// truncate to the part between the first '.' and '['
			 temp = getBetween(temp, ".", "[");
		}

		// drop one of the two '.'s if the substring starts with '.'
		if (temp.startsWith(".")) {
			// At most two leading dots are removed, matching the '.' and '..' forms.
			temp = temp.substring(1);
		}
		if (temp.startsWith(".")) {
			temp = temp.substring(1);
		}
		
		// return the result
		return temp;
	}

	/**
	 * Measures from the first occurrence of start; end is searched only after it.
	 */
	private static String getBetween(String str, String start, String end) {
		int startIndex = str.indexOf(start) + start.length();
		int endIndex = str.indexOf(end, startIndex);
		return str.substring(startIndex, endIndex);
	}


}

package com.quaradex.sit.atf.common.json.path;

import com.quaradex.sit.atf.common.json.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed chain of segments, applied one level at a time to a JSON tree.
 */
public class Path {

	private List<Segment> segments;
	protected Path(List<Segment> segments) {
		this.segments = segments;
	}
	
	/**
	 * The cast is unchecked, so a wrong T surfaces only when the caller uses an element.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> all(JSON json) {
		List<Object> objects = all(json, segments);
		List<T> realData = new ArrayList<>(objects.size());
		for (Object o : objects) {
			realData.add((T)o);
		}
		return realData;
	}
	
	/**
	 * Returns null either when nothing matched or when the first match is itself null.
	 */
	public <T> T one(JSON json) {
		List<T> results = all(json);
		if (results.isEmpty()) {
			return null;
		}
		else {
			return results.get(0);
		}
	}
	
	private static List<Object> all(JSON json, List<Segment> segments) {
		List<Object> found = new ArrayList<>();
		// end of the chain
		if (segments.isEmpty()) {
			found.add(json);
			return found;
		}
		
		// if json is an array, we should set up to iterate it's values
		if (json.isArray()) {
			// An array does not consume a segment. The same segments are applied to each element,
			// and non-JSON elements are skipped.
			for (int i=0;i<json.size();i++) {
				Object o = json.get(Integer.valueOf(i));
				// only drill into JSON elements
				if (o instanceof JSON) {
					found.addAll(all((JSON)o, segments));
				}
			}
			return found;
		}

		
		Segment segment = segments.get(0);
		
		String name = segment.getName();
		
		// first, check if recursion was requested
		if (segment.isRecursive()) {
			// find all instances of name at all depths
			List<Object> findAll = json.findAll("." + name);
			// The "." prefix is what findAll receives for a search at any depth.
			found.addAll(findAll);
		}
		// check normally (or for the '#' or '*' case: ignore name request and take 'this' most json)
		else if (name.equals("#") || name.equals("*")) {
			// '#' and '*' select the current node itself.
			found.add(json);
		}
		// no recursion and no special char
		else {
			// A missing name still adds its lookup result, possibly null, so one() can return
			// null.
			Object o = json.get(name);
			found.add(o);
		}
		
		// if conditions were found, let's run them
		if (segment.hasConditions()) {
			// Conditions filter this level's results before any deeper segments run.
			Iterator<Object> iterator = found.iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next();
				boolean match = evaluateConditions(segment, o);
				if (!match) {
					iterator.remove();
				}
			}
		}
		
		// and recurse with the rest of the segments
		if (segments.size() > 1) {
			// With more segments left, only JSON results are drilled into, and scalar results are
			// dropped.
			List<Object> temp = new ArrayList<>();
			for (Object o : found) {
				// only drill into JSON elements
				if (o instanceof JSON) {
					List<Object> subFinds = all((JSON)o, segments.subList(1, segments.size()));
					temp.addAll(subFinds);
				}
			}
			return temp;
		}
		else {
			return found;
		}
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Path: ");
		for (Segment segment : segments) {
			sb.append(segment);
		}
		return sb.toString();
	}
	
	/**
	 * A scalar can only be tested against itself, written as the field "_", e.g. .price[_ > 10].
	 */
	private static boolean evaluateConditions(Segment segment, Object o) {
		if (o instanceof JSON) {
			return evaluateConditions(segment, (JSON)o);
		}
		else {
			// all conditions must match
			return segment.getConditions()
					.stream()
					.allMatch(c -> {
						String field = c.getField();
						if (!field.equals("_")) {
							throw new JSONPathException(
									"evaluating conditions on non-JSON object must use '_' field name");
						}
						
						Operator operator = c.getOperator();
						Object value = c.getValue();

						//pass the literal object we have now
						return operator.evaluate(o, value);
						
					});
		}
	}
	private static boolean evaluateConditions(Segment segment, JSON json) {
		boolean result = true;
		// All conditions must hold. Every condition is still evaluated after one fails, so a later
		// bad comparison still throws.
		for (Condition c : segment.getConditions()) {
			String field = c.getField();
			Operator operator = c.getOperator();
			Object value = c.getValue();
			
			Object selectedValue = json.get(field);

			//if we got an array, go through the array looking for a match
			if (selectedValue instanceof Collection<?>) {
				// For a list-valued field, one matching element is enough.
				@SuppressWarnings("unchecked")
				Collection<Object> coll = (Collection<Object>)selectedValue;
				boolean match = false;
				for (Object nested : coll) {
					match = operator.evaluate(nested, value);
					if (match) {
						break;
					}
				}
				result &= match;
			}
			else {
				result &= operator.evaluate(selectedValue, value);
			}
		}
		return result;
	}
}

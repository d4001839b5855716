/*
 * Parses and holds one filter clause of a path segment: a field name, an Operator and a literal
 * value. parseConditions splits the text inside a bracket into clauses, and parseCondition turns
 * each clause into a Condition, converting the value text into a String, Boolean, Double or null.
 */
package com.quaradex.sit.atf.common.json.path;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Condition {

	// used for determining whether a String is a number or not
	public static final Pattern NUMBER_MATCHER = Pattern.compile("-?\\d+(\\.\\d+)?");

	public static List<Condition> parseConditions(String str) {
		List<Condition> conditions = new ArrayList<>();

		// The separators are regex alternatives, so 'a=1, b=2' and 'a=1 && b=2' both give two
		// clauses; 'and' only splits when spaces surround it.
		String[] split = str.split(",| and |&&|&");
		for (String s : split) {
			conditions.add(parseCondition(s));
		}

		return conditions;
	}

	public static Condition parseCondition(String str) {
		// check each operation, and if the string contains that operation
		// split it into field and value. return Condition when found

		for (Operator op : Operator.values()) {
			// Operators are tried in enum declaration order, which lists the longer forms first,
			// so '~!=' is found before '!=' and '<=' before '<' or '='.
			if (str.contains(op.getOperation())) {
				String[] split = str.split(op.getOperation());
				String field = split[0].trim();
				// Example: ' price >= 10 ' yields field 'price', operator GREATER_OR_EQUAL and the
				// Double 10.0.
				Object value = applyConversion(split[1]);
				
				if (field.isEmpty()) {
					throw new JSONPathException("Error parsing condition (empty field name): " + str);
				}

				return new Condition(field, op, value);
			}
		}

		throw new JSONPathException("Error parsing condition (string did not contain known operator): " + str);
	}

	private String field;
	private Operator operator;
	private Object value;

	public Condition(String field, Operator operator, Object value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(field).append(" ")
		  .append(operator.getOperation()).append(" ")
		  .append(value);
		return sb.toString();
	}
	
	private static String dropQuotes(String str) {
		// Strips the first and last characters, which are the enclosing quotes.
		return str.substring(1, str.length()-1);
	}
	
	private static Object applyConversion(String str) {
		String strApply = str.trim();
		// Quoted text stays a String even when it looks like a number or a keyword, so a quoted
		// 'true' is compared as text.
		if (strApply.startsWith("'") && strApply.endsWith("'")
			|| strApply.startsWith("\"") && strApply.endsWith("\"")) {
			return dropQuotes(strApply);
		}
		else if (strApply.equalsIgnoreCase("null")) {
			return null;
		}
		else if (strApply.equalsIgnoreCase("true")) {
			return true;
		}
		else if (strApply.equalsIgnoreCase("false")) {
			return false;
		}
		else if (NUMBER_MATCHER.matcher(strApply).matches()) {
			return Double.valueOf(strApply);
		}
		
		// otherwise assume no quotes was intentional
		return strApply;
	}

}

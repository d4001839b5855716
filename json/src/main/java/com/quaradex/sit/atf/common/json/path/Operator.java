package com.quaradex.sit.atf.common.json.path;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public enum Operator {

	/**
	 * Declaration order matters. Longer operators sharing characters with shorter ones must come
	 * first, because Condition.parseCondition takes the first one contained in the text.
	 */
	INVERSE_REGEX("~!="),
	REGEX("~="),
	LESS_OR_EQUAL("<="),
	GREATER_OR_EQUAL(">="),
	NOT_EQUALS("!="),
	NOT_EQUALS_ALTERNATE("<>"),
	DOUBLE_EQUALS("=="),
	GREATER_THAN(">"),
	LESS_THAN("<"),
	EQUALS("=");
	
	
	
	private String operation;
	Operator(String operation) {
		this.operation = operation;
	}
	public String getOperation() {
		return operation;
	}
	
	/**
	 * returns the inverse of this operation (i.e. `>` gives `<`)
	 * 
	 * @return - the Operator representing the opposite operation
	 */
	public Operator inverse() {
		// Comparisons are mirrored, equality tests are unchanged, and REGEX and INVERSE_REGEX swap
		// with each other.
		switch(this) {
		case EQUALS:
		case NOT_EQUALS:
		case DOUBLE_EQUALS:
		case NOT_EQUALS_ALTERNATE:
			return this;
		case GREATER_OR_EQUAL:
			return LESS_OR_EQUAL;
		case GREATER_THAN:
			return LESS_THAN;
		case LESS_OR_EQUAL:
			return GREATER_OR_EQUAL;
		case LESS_THAN:
			return GREATER_THAN;
		case REGEX:
			return INVERSE_REGEX;
		case INVERSE_REGEX:
			return REGEX;
		default:
			return this;
		}
	}
	
	/**
	 * Dispatch is by the left operand's type. When either side is null, only the equality
	 * operators can be true.
	 */
	public boolean evaluate(Object left, Object right) {
		if (left == null || right == null) {
			return booleanEvaluate(left, right);
		}
		
		// The right side is turned into text, so a parsed number 12 is compared as "12.0".
		if (left instanceof String) {
			return evaluate(String.valueOf(left), String.valueOf(right));
		}
		else if (left instanceof Number && right instanceof Number) {
			// A numeric left side needs a numeric right side; any other right side is a path error.
			return evaluate((Number)left, (Number)right);
		}
		else if (left instanceof Boolean) {
			return booleanEvaluate(left, right);
		}
		else {
			throw new JSONPathException(
					"Can't evaluate " + this + " against " + left.getClass() + ", " + right.getClass());
		}
	}
	
	public boolean evaluate(String left, String right) {
		switch(this) {
		// The right operand is the pattern and the left is the tested text. The whole string must
		// match, not just a part of it.
		case REGEX:
			return match(right, left);
		case INVERSE_REGEX:
			return !match(right, left);
		case DOUBLE_EQUALS:
		case EQUALS:
			return Objects.equals(left, right);
		case NOT_EQUALS:
		case NOT_EQUALS_ALTERNATE:
			return !Objects.equals(left, right);
		default:
			throw new JSONPathException("Can't evaluate '" + this + "' for Strings; " + "only =, !=, and ~=, ~!=");
		}
	}
	/**
	 * Used for nulls and booleans; ordering and regex operators always give false here.
	 */
	private boolean booleanEvaluate(Object left, Object right) {
		switch(this) {
		case DOUBLE_EQUALS:
		case EQUALS:
			return Objects.equals(left, right);
		case NOT_EQUALS:
		case NOT_EQUALS_ALTERNATE:
			return !Objects.equals(left, right);
		default:
			return false;
		}
	}
	private boolean evaluate(Number left, Number right) {

		// Compares as doubles, so Integer 12 equals Double 12.0. Double.compare treats NaN as
		// equal to NaN and places -0.0 below 0.0.
		int compare = Double.compare(left.doubleValue(), right.doubleValue());
		
		switch(this) {
		case GREATER_OR_EQUAL:
			return compare >= 0;
		case GREATER_THAN:
			return compare > 0;
		case LESS_OR_EQUAL:
			return compare <= 0;
		case LESS_THAN:
			return compare < 0;
		case DOUBLE_EQUALS:
		case EQUALS:
			return compare == 0;
		case NOT_EQUALS:
		case NOT_EQUALS_ALTERNATE:
			return compare != 0;
		default:
			throw new JSONPathException("Can't evaluate '" + this + "' for Numbers");
		}
		
	}
	
	
	private static final int MAX_ENTRIES = 100;
	/**
	 * LRU cache of compiled regexes, bounded to 100 entries in the same way as JSONPath's path
	 * cache.
	 */
	private static final Map<String, Pattern> PATTERN_CACHE = Collections.synchronizedMap(
			new LinkedHashMap<String, Pattern>(MAX_ENTRIES+1, .75F, true) {
				private static final long serialVersionUID = 1L;

				// This method is called just after a new entry has been added
			    @Override
			    public boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
			        return size() > MAX_ENTRIES;
			    }
			});


	/**
	 * matches {@code testString} against the {@code regex}, returning
	 * {@code true} if {@code testString} matches {@code regex}
	 * 
	 * @param regex - the String regular expression to attempt use
	 * @param testString - the String to check the regex against
	 * @return - the {@code boolean} value of whether {@code testString} and
	 * 			 {@code regex} match
	 */
	private static boolean match(String regex, String testString) {
		// Empty or null text or pattern never matches.
		if (testString == null || testString.isEmpty() 
				|| regex == null || regex.isEmpty()) {
			return false;
		}

		// One synchronized call compiles and stores the pattern, so another thread's eviction can't
		// take it away before it is used.
		return PATTERN_CACHE.computeIfAbsent(regex, Pattern::compile).matcher(testString).matches();
	}

	
}

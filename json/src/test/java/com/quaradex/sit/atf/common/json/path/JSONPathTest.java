/*
 * Tests the path language behind JSON.one and JSON.all. Paths start with '.', '..' searches at any
 * depth, and '#' or '*' steps into every array element. Bracketed filters compare values and join
 * conditions with and, ',' or &&, and each '{}' in a filter is filled from the extra arguments.
 * Malformed paths and comparisons of unfitting types throw JSONPathException.
 */
package com.quaradex.sit.atf.common.json.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaradex.sit.atf.common.json.JSON;

import java.util.List;

import org.junit.jupiter.api.Test;

class JSONPathTest {

	private static final JSON STORE = JSON.parse("{\"store\":{\"name\":\"corner\",\"book\":["
			+ "{\"title\":\"Dune\",\"price\":9.5,\"tags\":[\"sf\",\"epic\"]},"
			+ "{\"title\":\"Emma\",\"price\":12,\"tags\":[\"classic\"]},"
			+ "{\"title\":\"Ulysses\",\"price\":7,\"in\":true}]}}");

	@Test
	void selectsByChildRecursionAndWildcards() {
		assertEquals("corner", STORE.one(".store.name"));
		// one gives null when a step is missing rather than throwing.
		assertNull(STORE.one(".store.missing.name"));
		List<String> all = List.of("Dune", "Emma", "Ulysses");
		assertEquals(all, STORE.all("..title"));
		assertEquals(all, STORE.all(".store.book.#.title"));
		assertEquals(all, STORE.all(".store.book.*.title"));
		// _ stands for the current value, so 7 is dropped.
		assertEquals(List.of(9.5, 12), STORE.all(".store.book.#.price[_ > 8]"));
	}

	@Test
	void filtersWithEachOperatorFamilyAndJoiner() {
		assertEquals(List.of("Dune", "Emma"), STORE.all("..book[price >= 9.5].title"));
		assertEquals(List.of("Ulysses"), STORE.all("..book[price<=7].title"));
		assertEquals(List.of("Dune", "Ulysses"), STORE.all("..book[price > 5 and price < 10].title"));
		// A comma joins conditions like && and the word and do.
		assertEquals(List.of("Emma", "Ulysses"), STORE.all("..book[price > 5, title != 'Dune'].title"));
		assertEquals(List.of("Ulysses"), STORE.all("..book[price < 10 && title ~= 'U.*'].title"));
		assertEquals(List.of("Emma"), STORE.all("..book[title == \"Emma\"].title"));
		// ~= keeps values matching the regex and ~!= keeps the rest.
		assertEquals(List.of("Emma", "Ulysses"), STORE.all("..book[title ~!= 'D.*'].title"));
		// A # path inside a filter holds when any element equals the value.
		assertEquals(List.of("Dune"), STORE.all("..book[tags.# = 'epic'].title"));
		// The boolean literal ignores case; in <> true keeps the books with no in key, Dune and
		// Emma.
		assertEquals(List.of("Ulysses"), STORE.all("..book[in = TRUE].title"));
		assertEquals(List.of("Dune", "Emma"), STORE.all("..book[in <> true].title"));
		assertEquals(12, (int) STORE.one("..book[title = '{}'].price", "Emma"));
		// An unquoted {} takes the argument as a number and a quoted one takes it as a string.
		assertEquals(List.of("Dune"), STORE.all("..book[price = {}].title", 9.5));
		// An ordering operator on a string, and a number compared with a quoted string, both throw
		// instead of yielding false.
		assertThrows(JSONPathException.class, () -> STORE.all("..book[title < 'x']"));
		assertThrows(JSONPathException.class, () -> STORE.all("..book[price = '12']"));
	}

	@Test
	void rejectsMalformedPaths() {
		assertThrows(JSONPathException.class, () -> STORE.all(".store.book[price > 1"));
		assertThrows(JSONPathException.class, () -> STORE.all(".store.book]"));
		assertThrows(JSONPathException.class, () -> STORE.all(".store.book[price]"));
		assertThrows(JSONPathException.class, () -> STORE.all(".store.book[= 1]"));
		// A path without the leading dot is rejected, as is any text after the closing bracket.
		assertThrows(JSONPathException.class, () -> STORE.all("store.name"));
		assertThrows(JSONPathException.class, () -> STORE.all(".store.name[_ = 1]x"));
	}

}

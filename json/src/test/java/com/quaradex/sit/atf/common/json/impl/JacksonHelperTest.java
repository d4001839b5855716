/*
 * Tests JacksonHelper's conversion of a Java object to JSON, and of JSON bytes to a generic type
 * built from a raw class and its type argument.
 */
package com.quaradex.sit.atf.common.json.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaradex.sit.atf.common.json.JSON;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class JacksonHelperTest {

	public static class Book {
		public String title = "Dune";
		public int pages = 412;
		public String subtitle = "";
	}

	@Test
	void convertsObjectsAndParameterizedTypes() {
		JSON json = JacksonHelper.asJSON(new Book());
		assertEquals("Dune", json.get("title"));
		assertEquals(412, (int) json.get("pages"));
		// The empty subtitle is left out, so an empty string field is not written.
		assertFalse(json.hasKey("subtitle"));

		// The unknown "extra" field is skipped instead of failing the read.
		List<Book> books = JacksonHelper.parseObjectFromJSON(
				"[{\"title\":\"Emma\",\"extra\":1}]".getBytes(StandardCharsets.UTF_8), List.class, Book.class);
		assertEquals("Emma", books.get(0).title);
	}

}

/*
 * Pretty-printer indenter that starts each nesting level on a new line, indented by a fixed number
 * of spaces per level; one shared instance per width is kept in a static cache.
 */
package com.quaradex.sit.atf.common.json.jackson;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An indenter for a {@link DefaultPrettyPrinter} that starts each level on a new line,
 * indented by {@code tab} spaces per level
 */
public class TabbedIndenter implements DefaultPrettyPrinter.Indenter {

	private static final char NEW_LINE = '\n';
	/**
	 * Indentation is cut from this run of spaces, so tab*level must stay within its length or
	 * substring throws.
	 */
	private static final String SPACE = "                                                                                                                      ";
	private static final ConcurrentHashMap<Integer, TabbedIndenter> INSTANCES = new ConcurrentHashMap<>();
	public static TabbedIndenter instance(Integer tab) {
		// computeIfAbsent on the ConcurrentHashMap creates at most one instance for each width,
		// even when threads call at the same time.
		return INSTANCES.computeIfAbsent(tab, TabbedIndenter::new);
	}
	
	
	private int tab;
	public TabbedIndenter(int tab) {
		this.tab = tab;
	}
	@Override
	public void writeIndentation(JsonGenerator jg, int level) throws IOException, JsonGenerationException {
		jg.writeRaw(NEW_LINE);
		// Example: with tab 2 at level 3, a newline is written followed by 6 spaces.
		jg.writeRaw(
				SPACE.substring(0, tab*level));
	}

	@Override
	public boolean isInline() {
		return false;
	}

}

/*
 * Tests that JSONCsv turns CSV text into a JSON array of objects keyed by the header row or by
 * given names, with every value kept as a string. A row whose column count differs from the
 * header's throws JSONParseException.
 */
package com.quaradex.sit.atf.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JSONCsvTest {

    @Test
    void parsesRowsWithAndWithoutHeaders() {
        // Both \r\n and \n end a row, an empty last field becomes "", and a trailing newline adds
        // no row.
        JSON rows = JSONCsv.parseCsvWithHeaders("name,age\r\nann,30\nbob,\n");
        assertEquals("[{\"name\":\"ann\",\"age\":\"30\"},{\"name\":\"bob\",\"age\":\"\"}]", rows.toString());
        assertEquals("[{\"x\":\"a\",\"y\":\"b\"}]", JSONCsv.parseCsvWithoutHeaders("a,b", new String[]{"x", "y"}).toString());
        // The separator is given as a regex, hence the escaped pipe.
        assertEquals("[{\"x\":\"1\",\"y\":\"2\"}]", JSONCsv.parseCsvWithHeaders("x|y\n1|2", "\\|").toString());
        assertEquals("[]", JSONCsv.parseCsvWithHeaders("name,age\n").toString());
    }

    @Test
    void rejectsARowWithAnotherColumnCount() {
        assertThrows(JSONParseException.class, () -> JSONCsv.parseCsvWithHeaders("a,b\n1,2,3"));
        assertThrows(JSONParseException.class, () -> JSONCsv.parseCsvWithoutHeaders("1", new String[]{"a", "b"}));
    }

}

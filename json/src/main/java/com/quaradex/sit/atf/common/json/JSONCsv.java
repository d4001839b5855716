/*
 * Turns CSV text into a JSON array with one object per row, keyed by header names, with every
 * value kept as a string. Rows and fields come from String.split and nothing more, so quoting and
 * escaped delimiters are not handled. The header variant takes the first line as the headers,
 * joins the remaining lines back together and hands them to parseCsv.
 */
package com.quaradex.sit.atf.common.json;

import java.util.Arrays;
import java.util.List;

public class JSONCsv {

    /**
     * CRLF is tried first, so a Windows line ending counts as one break instead of two.
     */
    private static final String ROW_SEPERATER = "(\r\n|\r|\n)";

    public static JSON parseCsvWithHeaders(String csv) {
        return parseCsvWithHeaders(csv, ",");
    }

    public static JSON parseCsvWithoutHeaders(String csv, String[] headers) {
        return parseCsv(csv, ",", headers);
    }

    public static JSON parseCsvWithHeaders(String csv, String delimiter) {
        List<String> rows = Arrays.asList(csv.trim().split(ROW_SEPERATER));
        // The delimiter is a regular expression, and because no limit is given, trailing empty
        // headers are dropped: "a,b," gives two headers.
        String[] headers = rows.get(0).split(delimiter);
        // The reduce leaves a leading "\n", which parseCsv's trim drops. A header-only input
        // yields "", which parses as no rows.
        String body = rows.subList(1, rows.size()).stream().reduce("", (a, b) -> a + "\n" + b);
        return parseCsv(body, delimiter, headers);
    }

    public static JSON parseCsv(String data, String delimiter, String[] headers) {
        // A blank line between rows stays as an empty row, which splits into one field and fails
        // the count check unless there is one header.
        String[] partialParse = data.trim().isEmpty() ? new String[0] : data.trim().split(ROW_SEPERATER);
        return JSONBuilder.array(array -> {
            for (String row : partialParse) {
                // The -1 limit keeps trailing empty fields, so "1,," gives three values to match
                // three headers.
                String[] parsedRow = row.split(delimiter, -1);
                // With headers a,b, the row "1,2,3" splits into three fields and fails here.
                if (parsedRow.length != headers.length) {
                    throw new JSONParseException("The number of headers doesn't equal the number of columns in the current row");
                }
                array.add(JSONBuilder.object(item -> {
                    for (int i = 0; i < headers.length; i++) {
                        item.put(headers[i], parsedRow[i]);
                    }
                }));
            }
        });
    }

}

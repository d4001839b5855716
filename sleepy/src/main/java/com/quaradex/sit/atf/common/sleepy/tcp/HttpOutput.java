/*
 * Serializes a request onto a stream in HTTP/1.1 form: the request line, one header per line, a
 * blank line, then the raw body bytes. Both buffering layers are flushed before it returns. No
 * header is added beyond those the request already carries.
 */
package com.quaradex.sit.atf.common.sleepy.tcp;

import com.quaradex.sit.atf.common.sleepy.Request;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpOutput {

    public static final char[] CR_LF = "\r\n".toCharArray();
    public static final byte SPACE = ' ';
    public static final char[] HTTP_1_1 = "HTTP/1.1".toCharArray();
    public static final byte QUESTION_MARK = '?';
    public static final byte COLON = ':';
    
    public static void send(Request request, OutputStream os) throws IOException {
        BufferedOutputStream output = new BufferedOutputStream(os);
        // Text goes through this UTF-8 writer while the body goes straight to the byte stream
        // beneath it, so the two must be flushed in order.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        bw.write(request.method().name());
        bw.write(SPACE);
        bw.write(request.uri().path());
        String query = request.uri().query();
        if (query != null && !query.isEmpty()) {
            bw.write(QUESTION_MARK);
            bw.write(request.uri().query());
        }
        bw.write(SPACE);
        bw.write(HTTP_1_1);
        bw.write(CR_LF);
        for (Map.Entry<String, String> header : request.headers()) {
            bw.write(header.getKey());
            // No space follows the colon, so a header is sent as "Accept:text/plain".
            bw.write(COLON);
            bw.write(header.getValue());
            bw.write(CR_LF);
        }
        bw.write(CR_LF); // and done with headers
        // The writer keeps its own buffer. Flushing it here pushes the head through output before
        // the body is written; otherwise the body bytes would reach the stream ahead of the head.
        bw.flush();
        
        if (request.body() != null) {
            output.write(request.body());
        }
        output.flush();
    }
    
}

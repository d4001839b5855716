/*
 * Parses one HTTP/1.1 response from a stream in three steps: the status line, then headers up to
 * the blank line, then a body sized by Content-Length or decoded as chunked. Status and header
 * bytes go one at a time into a 4096-byte buffer. Each step clears that buffer before filling it,
 * and its bytes are decoded as UTF-8 into a 4096-char buffer; the body does not pass through it.
 * The status, headers and body of the latest call are held in fields, so one instance parses one
 * response at a time.
 */
package com.quaradex.sit.atf.common.sleepy.tcp;

import com.quaradex.sit.atf.common.sleepy.Headers;
import com.quaradex.sit.atf.common.sleepy.Method;
import com.quaradex.sit.atf.common.sleepy.Response;
import com.quaradex.sit.atf.common.sleepy.RestException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

public class HttpInput {

    public static final String CHUNKED = "chunked";
    
    public static final byte SPACE = ' ';
    public static final byte CR = '\r';
    public static final byte LF = '\n';
    public static final int COLON = ':';
    
    private static byte[] EMPTY_BODY = new byte[0];
    
    /**
     * Reused for every decode. The two buffers below limit a single status or header line to 4096
     * bytes; beyond that, ByteBuffer.put throws BufferOverflowException.
     */
    private CharsetDecoder decoder;
    
    private BufferedInputStream is;
    
    private ByteBuffer buffer;
    
    private CharBuffer charBuffer;
    
    private Method method;
    private int status;
    private Headers headers;
    private byte[] body;

    public HttpInput() {
        decoder = StandardCharsets.UTF_8.newDecoder();
        buffer = ByteBuffer.allocate(4  * 1024);
        charBuffer = CharBuffer.allocate(4  * 1024);
    }
    
    /**
     * The request's method is needed because the answer to a HEAD has no body, whatever its
     * headers say.
     */
    public Response readResponse(InputStream is, Method method) throws IOException {
        // Wrapping the stream keeps the many single-byte reads below from each reaching the
        // socket.
        this.is = new BufferedInputStream(is);
        this.method = method;
        readStatusLine();
        readHeaders();
        readBody();
        return new Response(status, headers, body);
    }
    
    /**
     * The version text before the first space is read and dropped, the code up to the second space
     * is parsed, and the rest of the line is skipped. For "HTTP/1.1 404 Not Found" the status is
     * 404.
     */
    private void readStatusLine() throws IOException {
        buffer.clear();
        readUntil(SPACE);
        buffer.clear();
        readUntil(SPACE);
        String statusString = getBufferedString();
        status = Integer.valueOf(statusString);
        buffer.clear();
        readLine();
    }
    
    private void readHeaders() throws IOException {
        headers = new Headers();
        while(true) {
            buffer.clear();
            readLine();
            // Because of the trim, a line holding only whitespace ends the headers just as an
            // empty line does.
            String headerLine = getBufferedString().trim();
            if (headerLine.isEmpty()) {
                return; // we've hit the end of the headers
            }
            // Splitting at the first colon keeps any later colons in the value, so "Host: a:8080"
            // yields the name "Host" and the value "a:8080".
            int splitAt = headerLine.indexOf(COLON);
            String name = headerLine.substring(0, splitAt).trim();
            String value = headerLine.substring(splitAt + 1).trim();
            
            headers.add(name, value);
        }
    }
    
    private void readBody() throws IOException {
        this.body = EMPTY_BODY;
        // A HEAD, 204 or 304 answer ends with its headers, even when it carries a Content-Length.
        if (method == Method.HEAD || status == 204 || status == 304) {
            return;
        }
        // A positive Content-Length takes precedence over chunked encoding. When neither applies,
        // the body stays empty and nothing more is read.
        int contentLength = headers.contentLength();
        if (contentLength > 0) {
            // The initial capacity is capped at 4096, so a large declared length does not reserve
            // all of its memory before any byte arrives; for 100000 the stream starts at 4096 and
            // grows.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, buffer.capacity()));
            for (int i = 0; i < contentLength; i++) {
                int read = is.read();
                if (read == -1) {
                    throw new IOException("end of stream reached before full content body was read; stopped at " + i + " of " + contentLength);
                }
                out.write(read);
            }
            this.body = out.toByteArray();
        } else if (CHUNKED.equalsIgnoreCase(headers.transferEncoding())) {
            // The buffered stream is passed on so that bytes it has already pulled from the socket
            // are not skipped.
            this.body = new ChunkedBodyReader(is).getBytes();
        }
    }
    
    /**
     * Appends bytes to the buffer until stopOn is read; stopOn is consumed but not stored.
     */
    private void readUntil(byte stopOn) throws IOException {
        while(true) {
            int read = is.read();
            if (read == -1) {
                throw new RestException("unexpected end of stream");
            }
            if (read == stopOn) {
                return;
            }
            buffer.put((byte)read);
        }
    }
    
    private String getBufferedString() {
        // Flipping turns the bytes just written into the decoder's input. End of input is
        // declared, so a trailing partial UTF-8 sequence counts as malformed and is raised rather
        // than held back.
        buffer.flip();
        charBuffer.clear();
        try {
            CoderResult result = decoder.decode(buffer, charBuffer, true);
            if (result.isError() || result.isOverflow()) {
                result.throwException();
            }
            charBuffer.flip();
            return charBuffer.toString();
        } catch (Exception e) {
            throw new RestException("Error decoding string", e);
        }
    }
    
    private void readLine() throws IOException {
        while(true) {
            int read = is.read();
            if (read == -1) {
                throw new RestException("unexpected end of stream");
            }
            // Only a CR followed by LF ends the line, and neither byte is stored. When a lone CR
            // appears, the one byte read after it is consumed without being stored.
            if (read == CR) {
                read = is.read();
                if (read == LF) {
                    return;
                }
                continue; // we really shouldn't get here
            }
            buffer.put((byte)read);
        }
    }
    
}

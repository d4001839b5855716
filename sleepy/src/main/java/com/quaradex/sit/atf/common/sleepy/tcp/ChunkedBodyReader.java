/*
 * Decodes an HTTP chunked body from a stream as soon as it is built. The constructor runs a small
 * state machine that alternates between reading a hexadecimal size line and reading that many data
 * bytes into a growable buffer, and it stops once a zero size is read. Size lines and the line
 * ending after each chunk are consumed byte by byte. The stream is therefore left just past the
 * line that follows the zero-size line, and getBytes returns everything collected.
 */
package com.quaradex.sit.atf.common.sleepy.tcp;

import com.quaradex.sit.atf.common.sleepy.RestException;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedBodyReader {
    
    private InputStream is;
    private int chunkSize;
    private FlexibleByteBuffer buffer;
    private State state;
    
    private static enum State {
        CHUNK_SIZE,
        CHUNK,
        CHUNK_FOOTER
    }
    
    public ChunkedBodyReader(InputStream is) throws IOException {
        this.is = is;
        this.chunkSize = 0;
        this.buffer = new FlexibleByteBuffer();
        this.state = State.CHUNK_SIZE;
        // The whole body is read here, so construction blocks until the terminating chunk arrives
        // or the stream fails.
        go();
    }
    
    public byte[] getBytes() {
        return this.buffer.toByteArray();
    }
    
    private void go() throws IOException {
        while(true) {
            // Only the CHUNK_FOOTER branch returns; the other two set the next state, so the loop
            // ends only after a zero size is read.
            switch (state) {
                case CHUNK_SIZE: 
                    readChunkSize();
                    break;
                case CHUNK:
                    readChunk();
                    break;
                case CHUNK_FOOTER: {
                    readChunkEnd();
                    return;
                }
                default: {
                    throw new RestException("Unknown chunked body read state: " + state);
                }
            }
        }
    }
    
    private void readChunkSize() throws IOException {
        // The line is read up to LF and trimmed, which drops the CR, and any extension after ';'
        // is cut off below. For "1a;name=x\r\n" the size text is "1a", which parses as 26. Text
        // that is not hexadecimal makes Integer.valueOf throw NumberFormatException.
        String sizeString = readUntil('\n').trim();
        String[] temp = sizeString.split(";", 2);
        chunkSize = Integer.valueOf(temp[0], 16);
        if (chunkSize > 0) {
            state = State.CHUNK;
        } else {
            state = State.CHUNK_FOOTER;
        }
    }
    
    private void readChunk() throws IOException {
        // Copies exactly chunkSize bytes, one read at a time. The CRLF that ends the chunk is then
        // consumed, so the next size line starts cleanly.
        for (int i = chunkSize; i > 0; i--) {
            int b = is.read();
            if (b == -1) {
                throw new RestException("end of input reached before chunked response was fully read");
            }
            buffer.put((byte)b);
        }
        state = State.CHUNK_SIZE;
        readChunkEnd();
    }
    
    private void readChunkEnd() throws IOException {
        readUntil('\n');
    }
    
    /**
     * Each byte is cast to a char on its own, which suits ASCII size lines. The stop byte is
     * consumed but not included in the result.
     */
    private String readUntil(char stop) throws IOException {
        StringBuilder sb = new StringBuilder();
        while(true) {
            int c = is.read();
            if (c == -1) {
                throw new RestException("End of stream reached before parsing was completed");
            }
            if (c == stop) {
                return sb.toString();
            }
            sb.append((char)c);
        }
    }

}

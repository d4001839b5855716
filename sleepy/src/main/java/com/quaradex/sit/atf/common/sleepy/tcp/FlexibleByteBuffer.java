/*
 * Collects bytes into a list of fixed-size heap blocks and appends a new block whenever the
 * current one is full, so bytes already written are never copied while the buffer grows.
 * toByteArray joins the blocks in order into one array. compact replaces them with a single block
 * that holds exactly the bytes written so far.
 */
package com.quaradex.sit.atf.common.sleepy.tcp;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class FlexibleByteBuffer {
    
    /**
     * Each block holds 524288 bytes by default, so 600000 bytes fill one block and put 75712 into
     * a second.
     */
    private static int DEFAULT_ALLOCATION_SIZE = 512  * 1024;
    
    private int allocationSize;
    private List<ByteBuffer> buffers;
    private ByteBuffer currentBuffer;
 
    public FlexibleByteBuffer() {
        this(DEFAULT_ALLOCATION_SIZE);
    }
    
    public FlexibleByteBuffer(int allocationSize) {
        this.allocationSize = allocationSize;
        this.buffers = new LinkedList<ByteBuffer>();
        this.currentBuffer = ByteBuffer.allocate(allocationSize);
        buffers.add(currentBuffer);
    }
    
    public void put(byte b) {
        // When position reaches limit the current block is full; only then is a fresh block
        // appended.
        if (currentBuffer.position() >= currentBuffer.limit()) {
            allocateNewBuffer();
        }
        currentBuffer.put(b);
    }
    
    public void put(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            put(bytes[i]);
        }
    }
    
    public byte[] toByteArray() {
        int totalSize = 0;
        // Each block's position is the count of bytes written into it, so the sum is the total
        // size.
        for (ByteBuffer buf : buffers) {
            totalSize += buf.position();
        }
        
        byte[] bytes = new byte[totalSize];
        
        int position = 0;
        for (ByteBuffer buf : buffers) {
            // Flipping sets each block's limit to its written count and its position to zero, so
            // the get copies exactly the bytes that were put.
            buf.flip();
            buf.get(bytes, position, buf.limit());
            position += buf.limit();
        }
        
        return bytes;
    }
    
    public void compact() {
        int totalSize = 0;
        for (ByteBuffer buf : buffers) {
            totalSize += buf.position();
        }
        byte[] contents = toByteArray();
        
        this.buffers = new LinkedList<ByteBuffer>();
        // The single block is exactly as large as the content, so the next put after compacting
        // appends a new block of allocationSize.
        this.currentBuffer = ByteBuffer.allocate(totalSize);
        currentBuffer.put(contents);
        buffers.add(currentBuffer);
    }
    
    private void allocateNewBuffer() {
        this.currentBuffer = ByteBuffer.allocate(allocationSize);
        buffers.add(currentBuffer);
    }

}

package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Stand-in for blaze3d's ByteBufferBuilder: growable memory that vertices are written into. */
public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
    }

    /** Room for the given number of bytes, growing the memory by doubling when it is full. */
    public ByteBuffer reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("Buffer is closed");
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes));
            buffer.flip();
            buffer = grown.put(buffer);
        }
        return buffer;
    }

    /** Forgets what was written and keeps the memory. */
    public void clear() {
        reserve(0).clear();
    }

    @Override
    public void close() {
        buffer = null;
    }
}

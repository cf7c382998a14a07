/*
 * Static helpers that write and read the big-endian fields of the trace format, plus two stream
 * filters that cap how many bytes pass through them. Each read method mirrors its write method
 * field for field, so the two must change together. Lengths are written as an int prefix and, on
 * read, checked against a caller-given maximum before any array is allocated.
 */
package net.beldavel.eldentrace.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Binary {
    private Binary() {
    }

    public static void uuid(DataOutput out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    public static UUID uuid(DataInput in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * Rejects negative values and values above max, so a corrupt prefix cannot drive a huge or
     * negative array allocation.
     */
    public static int count(DataInput in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) {
            throw new IOException("Length outside allowed range");
        }
        return count;
    }

    public static void bytes(DataOutput out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * The max counts bytes, not characters, even for the string reader; readFully throws
     * EOFException if the stream ends before the array is full.
     */
    public static byte[] bytes(DataInput in, int max) throws IOException {
        byte[] bytes = new byte[count(in, max)];
        in.readFully(bytes);
        return bytes;
    }

    public static void string(DataOutput out, String value) throws IOException {
        bytes(out, value.getBytes(StandardCharsets.UTF_8));
    }

    public static String string(DataInput in, int max) throws IOException {
        return new String(bytes(in, max), StandardCharsets.UTF_8);
    }

    public static void marker(DataOutput out, TraceMarker marker) throws IOException {
        uuid(out, marker.traceId());
        uuid(out, marker.ownerId());
        string(out, marker.ownerName());
        string(out, marker.dimension());
        out.writeDouble(marker.x());
        out.writeDouble(marker.y());
        out.writeDouble(marker.z());
        out.writeLong(marker.createdAt());
    }

    /**
     * Java evaluates arguments left to right, so the reads happen in exactly the order the writer
     * uses; the owner name is capped at 256 bytes and the dimension at 1024.
     */
    public static TraceMarker marker(DataInput in) throws IOException {
        return new TraceMarker(uuid(in), uuid(in), string(in, 256), string(in, 1024),
                in.readDouble(), in.readDouble(), in.readDouble(), in.readLong());
    }
    /**
     * Counts the bytes written and throws once the total would pass the limit; the array write
     * checks before writing, so with 3 bytes left a 4-byte write fails, nothing reaches the target
     * and remaining stays 3.
     */
    public static final class BoundedOutput extends FilterOutputStream {
        private long remaining;

        public BoundedOutput(OutputStream output, long remaining) {
            super(output);
            this.remaining = remaining;
        }

        @Override
        public void write(int value) throws IOException {
            if (--remaining < 0) {
                throw new IOException("Data exceeds size limit");
            }
            out.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (length > remaining) {
                throw new IOException("Data exceeds size limit");
            }
            remaining -= length;
            out.write(bytes, offset, length);
        }
    }

    public static final class BoundedInput extends FilterInputStream {
        private long remaining;

        public BoundedInput(InputStream input, long remaining) {
            super(input);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value < 0) {
                return value;
            }
            if (--remaining < 0) {
                throw new IOException("Data exceeds size limit");
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // Asks for at most one byte beyond the budget, so a source holding even one extra byte
            // is caught: with remaining 0, a one-byte read returns 1, which exceeds 0 and throws;
            // end of stream returns -1 and leaves remaining unchanged.
            int read = in.read(bytes, offset, (int) Math.min(length, remaining + 1));
            if (read > remaining) {
                throw new IOException("Data exceeds size limit");
            }
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }
    }
}

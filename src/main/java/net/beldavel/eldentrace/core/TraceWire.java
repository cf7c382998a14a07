/*
 * Encodes and decodes the messages exchanged about traces: marker list updates, a request for one
 * trace, one chunk of a trace's bytes, and a failure reply. Each packet is a version byte, a type
 * byte and a type-specific payload. Decoding rejects unknown versions, types and error codes and
 * trailing bytes, wrapping argument errors as IOException. Chunks are checked by validateChunk on
 * both encode and decode, and that check is what lets TransferAssembler place chunk data at fixed
 * offsets.
 */
package net.beldavel.eldentrace.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TraceWire {
    public static final int VERSION = 1;

    /**
     * Type tags written after the version byte; each value identifies one payload layout in
     * decode.
     */
    private static final int MARKERS = 0;
    private static final int REQUEST = 1;
    private static final int CHUNK = 2;
    private static final int FAILURE = 3;

    private TraceWire() {}

    public sealed interface Message permits Markers, Request, Chunk, Failure {}

    /**
     * Lists are copied on construction. Encode and decode each limit added and removed to 64
     * entries.
     */
    public record Markers(boolean reset, List<TraceMarker> added, List<UUID> removed) implements Message {
        public Markers {
            added = List.copyOf(added);
            removed = List.copyOf(removed);
        }
    }

    public record Request(UUID traceId, long requestId) implements Message {}

    public record Chunk(UUID traceId, long requestId, int index, int total, int length, byte[] data)
            implements Message {
        /**
         * The array is cloned on the way in and out, so holders of a Chunk cannot change each
         * other's data.
         */
        public Chunk { data = data.clone(); }
        public byte[] data() { return data.clone(); }
    }

    /**
     * Sent as the ordinal, so reordering or inserting constants changes what existing codes mean.
     */
    public enum Error { UNAVAILABLE, TOO_FAR, BUSY, LOAD_FAILED }

    public record Failure(UUID traceId, long requestId, Error error) implements Message {}

    public static byte[] encode(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bounded stream limits encoded output to the maximum packet size.
        try (DataOutputStream out = new DataOutputStream(new Binary.BoundedOutput(bytes, Limits.MAX_PACKET_BYTES))) {
            out.writeByte(VERSION);
            if (message instanceof Markers markers) {
                if (markers.added.size() > 64 || markers.removed.size() > 64) {
                    throw new IOException("Marker batch too large");
                }
                out.writeByte(MARKERS);
                out.writeBoolean(markers.reset);
                out.writeInt(markers.added.size());
                for (TraceMarker marker : markers.added) Binary.marker(out, marker);
                out.writeInt(markers.removed.size());
                for (UUID id : markers.removed) Binary.uuid(out, id);
            } else if (message instanceof Request request) {
                out.writeByte(REQUEST);
                Binary.uuid(out, request.traceId);
                out.writeLong(request.requestId);
            } else if (message instanceof Chunk chunk) {
                // Invalid chunks are refused before anything is written.
                validateChunk(chunk);
                out.writeByte(CHUNK);
                Binary.uuid(out, chunk.traceId);
                out.writeLong(chunk.requestId);
                out.writeInt(chunk.index);
                out.writeInt(chunk.total);
                out.writeInt(chunk.length);
                Binary.bytes(out, chunk.data);
            } else if (message instanceof Failure failure) {
                out.writeByte(FAILURE);
                Binary.uuid(out, failure.traceId);
                out.writeLong(failure.requestId);
                out.writeByte(failure.error.ordinal());
            }
        }
        return bytes.toByteArray();
    }

    public static Message decode(byte[] bytes) throws IOException {
        // Oversized input is refused before parsing begins.
        if (bytes.length > Limits.MAX_PACKET_BYTES) throw new IOException("Packet too large");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readUnsignedByte() != VERSION) throw new IOException("Unsupported protocol version");
            Message message;
            switch (in.readUnsignedByte()) {
                case MARKERS -> {
                    boolean reset = in.readBoolean();
                    int count = Binary.count(in, 64);
                    ArrayList<TraceMarker> added = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) added.add(Binary.marker(in));
                    count = Binary.count(in, 64);
                    ArrayList<UUID> removed = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) removed.add(Binary.uuid(in));
                    message = new Markers(reset, added, removed);
                }
                case REQUEST -> message = new Request(Binary.uuid(in), in.readLong());
                case CHUNK -> {
                    Chunk chunk = new Chunk(Binary.uuid(in), in.readLong(), in.readInt(), in.readInt(),
                            in.readInt(), Binary.bytes(in, Limits.CHUNK_BYTES));
                    validateChunk(chunk);
                    message = chunk;
                }
                case FAILURE -> {
                    UUID id = Binary.uuid(in);
                    long request = in.readLong();
                    int error = in.readUnsignedByte();
                    // Codes beyond the last Error constant are rejected instead of failing on the
                    // array index.
                    if (error >= Error.values().length) throw new IOException("Unknown error");
                    message = new Failure(id, request, Error.values()[error]);
                }
                default -> throw new IOException("Unknown message");
            }
            if (in.read() != -1) throw new IOException("Trailing packet data");
            return message;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid packet", exception);
        }
    }

    /**
     * With C equal to Limits.CHUNK_BYTES, the total length must be 1..MAX_RECORD_BYTES. total must
     * equal the length divided by C, rounded up, and index must be below total. Every chunk
     * carries C bytes except the last, which carries the remainder. For length 2C+5, total is 3
     * and index 2 must carry exactly 5 bytes.
     */
    public static void validateChunk(Chunk chunk) throws IOException {
        if (chunk.length < 1 || chunk.length > Limits.MAX_RECORD_BYTES
                || chunk.total != (chunk.length + Limits.CHUNK_BYTES - 1) / Limits.CHUNK_BYTES
                || chunk.index < 0 || chunk.index >= chunk.total
                || chunk.data.length != Math.min(Limits.CHUNK_BYTES, chunk.length - chunk.index * Limits.CHUNK_BYTES)) {
            throw new IOException("Invalid transfer chunk");
        }
    }
}

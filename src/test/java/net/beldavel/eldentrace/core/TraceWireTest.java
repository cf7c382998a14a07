/*
 * Checks TraceWire's packets for markers, requests, failures and chunks, and TransferAssembler,
 * which joins chunks back into a trace. Each packet starts with a version byte and a type byte,
 * followed by big-endian fields that some tests patch at fixed offsets. encode and decode both
 * enforce limits: at most 64 removed ids, and a chunk total that matches the declared length at
 * 16,384 bytes per chunk. The assembler returns null until the last missing chunk arrives, returns
 * the full bytes once, and throws on a conflicting chunk or a changed length.
 */
package net.beldavel.eldentrace.core;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static net.beldavel.eldentrace.core.Fixtures.OWNER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TraceWireTest {
    private static final UUID ID = new UUID(3, 3);

    private static TraceWire.Message roundTrip(TraceWire.Message message) throws IOException {
        return TraceWire.decode(TraceWire.encode(message));
    }

    private static void assertRejected(byte[] bytes) {
        assertThrows(IOException.class, () -> TraceWire.decode(bytes));
    }

    @Test
    void eachMessageRoundTrips() throws IOException {
        var markers = new TraceWire.Markers(true, List.of(Fixtures.marker(OWNER)), List.of(ID));
        assertEquals(markers, roundTrip(markers));
        var request = new TraceWire.Request(ID, 42L);
        assertEquals(request, roundTrip(request));
        var failure = new TraceWire.Failure(ID, 42L, TraceWire.Error.LOAD_FAILED);
        assertEquals(failure, roundTrip(failure));
        // A length of 16,387 at 16,384 bytes per chunk needs a total of 2, and index 1 then holds
        // the last 3 bytes, so this chunk is consistent.
        var chunk = (TraceWire.Chunk) roundTrip(new TraceWire.Chunk(ID, 42L, 1, 2, 16_387, new byte[]{1, 2, 3}));
        // The fields are compared one by one, and the data is compared by content with
        // assertArrayEquals.
        assertEquals(List.of(ID, 42L, 1, 2, 16_387), List.of(chunk.traceId(), chunk.requestId(), chunk.index(),
                chunk.total(), chunk.length()));
        assertArrayEquals(new byte[]{1, 2, 3}, chunk.data());
    }

    @Test
    void rejectsMalformedPackets() throws IOException {
        byte[] request = TraceWire.encode(new TraceWire.Request(ID, 1L));
        byte[] version = request.clone();
        // Byte 0 is the wire version.
        version[0] = 2;
        assertRejected(version);
        byte[] type = request.clone();
        // Byte 1 is the message type, and 9 is not a known type.
        type[1] = 9;
        assertRejected(type);
        assertRejected(Arrays.copyOf(request, request.length + 1));

        // 65 removed ids is one over the cap, so encode refuses it.
        assertThrows(IOException.class, () -> TraceWire.encode(
                new TraceWire.Markers(false, List.of(), Collections.nCopies(65, ID))));
        // The removed count follows the version, type, reset flag and added count.
        byte[] batch = TraceWire.encode(new TraceWire.Markers(false, List.of(), Collections.nCopies(64, ID)));
        // Writes 65 into a packet that really holds 64 ids, so decode must enforce the cap on its
        // own.
        ByteBuffer.wrap(batch).putInt(7, 65);
        assertRejected(batch);

        // 10 bytes fit in one chunk, so a total of 2 is refused when encoding.
        assertThrows(IOException.class, () -> TraceWire.encode(new TraceWire.Chunk(ID, 1L, 0, 2, 10, new byte[10])));
        // The total follows the version, type, trace id, request id and index.
        byte[] chunk = TraceWire.encode(new TraceWire.Chunk(ID, 1L, 0, 1, 10, new byte[10]));
        // The offset is 1 + 1 + 16 (UUID) + 8 (request id) + 4 (index) = 30.
        ByteBuffer.wrap(chunk).putInt(30, 2);
        assertRejected(chunk);
    }

    /**
     * Cuts the data into 16,384-byte pieces. The total is fixed at 3, so this helper only fits
     * data between 32,769 and 49,152 bytes long.
     */
    private static TraceWire.Chunk chunk(byte[] data, int index) {
        byte[] part = Arrays.copyOfRange(data, index * 16_384, Math.min(data.length, (index + 1) * 16_384));
        return new TraceWire.Chunk(ID, 9L, index, 3, data.length, part);
    }

    @Test
    void assemblerJoinsChunksInAnyOrderOnce() throws IOException {
        // 32,773 bytes give three chunks, and the last one holds 5 bytes.
        byte[] data = new byte[2 * 16_384 + 5];
        new Random(1).nextBytes(data);
        TransferAssembler assembler = new TransferAssembler(ID, 9L);
        assertNull(assembler.accept(chunk(data, 2)));
        assertNull(assembler.accept(chunk(data, 0)));
        // A repeated identical chunk is accepted without error and still returns null.
        assertNull(assembler.accept(chunk(data, 0)));
        // Chunk 1 completes the set, so only this call returns the joined bytes.
        assertArrayEquals(data, assembler.accept(chunk(data, 1)));
        // After completion, further chunks return null rather than the bytes again.
        assertNull(assembler.accept(chunk(data, 1)));
    }

    @Test
    void assemblerFailsOnConflictOrChangedSize() throws IOException {
        byte[] data = new byte[2 * 16_384 + 5];
        TransferAssembler conflict = new TransferAssembler(ID, 9L);
        conflict.accept(chunk(data, 0));
        byte[] other = data.clone();
        other[0] = 1;
        // Different bytes for an index that was already received throw.
        assertThrows(IOException.class, () -> conflict.accept(chunk(other, 0)));

        TransferAssembler resized = new TransferAssembler(ID, 9L);
        resized.accept(chunk(data, 0));
        // A chunk that declares a length one byte shorter than the first chunk throws.
        assertThrows(IOException.class, () -> resized.accept(chunk(Arrays.copyOf(data, data.length - 1), 1)));
    }
}

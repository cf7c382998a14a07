/*
 * Checks the binary trace format that TraceCodec writes and reads. TraceCodec's output is
 * gzip-compressed, so the tests unpack it, patch big-endian ints at fixed byte offsets with
 * ByteBuffer, and pack it again before decoding. The tests therefore depend on the layout: the
 * version int sits at offset 4, and each record ends with the frames, then the entity count, then
 * for each entity its frames and its damage hits. The tests cover a full round trip, sharing of
 * equal values on decode, reading version 1 without entities, and rejection of malformed records.
 */
package net.beldavel.eldentrace.core;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static net.beldavel.eldentrace.core.Fixtures.OWNER;
import static net.beldavel.eldentrace.core.Fixtures.entityFrame;
import static net.beldavel.eldentrace.core.Fixtures.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceCodecTest {
    /**
     * One zombie with two frames and one damage hit at tick 2. The zombie's visuals are equal
     * values built from separate arrays, and the first two player frames share an equal sword
     * equipment.
     */
    private static TraceSnapshot withEntity() {
        // Six equipment slots, with only the first one holding bytes.
        byte[][] sword = {{1, 2}, null, null, null, null, null};
        TraceEntity zombie = new TraceEntity(new UUID(5, 5), "minecraft:zombie", "Zombie", "", "",
                List.of(entityFrame(1, new EntityVisual(new byte[]{7})), entityFrame(2, new EntityVisual(new byte[]{7}))),
                List.of(2L));
        return new TraceSnapshot(Fixtures.marker(OWNER), "skin", "signature",
                List.of(frame(0, 1, new Equipment(sword)), frame(1, 2, new Equipment(sword)), frame(2, 3, Equipment.EMPTY)),
                List.of(zombie));
    }

    @Test
    void roundTripKeepsEntitiesAndSharesEqualValues() throws IOException {
        TraceSnapshot snapshot = withEntity();
        TraceSnapshot decoded = TraceCodec.decode(TraceCodec.encode(snapshot));
        assertEquals(snapshot, decoded);
        // Equal equipment and visuals are written once and read back as one instance.
        assertSame(decoded.frames().get(0).equipment(), decoded.frames().get(1).equipment());
        List<TraceEntityFrame> frames = decoded.entities().get(0).frames();
        // The two visuals came from distinct arrays, so getting the same instance back shows the
        // decoder shares equal entries and does not just keep the source objects.
        assertSame(frames.get(0).visual(), frames.get(1).visual());
    }

    @Test
    void versionOneRecordReadsWithoutEntities() throws IOException {
        TraceSnapshot snapshot = Fixtures.snapshot(OWNER);
        byte[] raw = gunzip(TraceCodec.encode(snapshot));
        // Overwrites the version int at byte 4 with 1.
        ByteBuffer.wrap(raw).putInt(4, 1);
        // Version 1 ends after the frames: drop the entity count.
        TraceSnapshot decoded = TraceCodec.decode(gzip(Arrays.copyOf(raw, raw.length - 4)));
        // The fixture snapshot has no entities, so it still equals a decoded record that has no
        // entity section.
        assertEquals(snapshot, decoded);
        assertTrue(decoded.entities().isEmpty());
    }

    @Test
    void rejectsTrailingBytesUnknownVersionAndBadReferences() throws IOException {
        byte[] plain = gunzip(TraceCodec.encode(Fixtures.snapshot(OWNER)));
        // One extra byte after the last field must be rejected, not ignored.
        assertInvalid(Arrays.copyOf(plain, plain.length + 1));
        byte[] version = plain.clone();
        // Version 3 is not a version the decoder knows.
        ByteBuffer.wrap(version).putInt(4, 3);
        assertInvalid(version);
        // The last frame's equipment index precedes the entity count.
        byte[] equipment = plain.clone();
        // The last 4 bytes are the entity count, so offset length - 8 is the last frame's
        // equipment index. Setting it to 1 points at a table entry the test expects to be missing.
        ByteBuffer.wrap(equipment).putInt(plain.length - 8, 1);
        assertInvalid(equipment);
        // The last entity frame's visual index precedes the hit count and the one hit.
        byte[] visual = gunzip(TraceCodec.encode(withEntity()));
        // The record ends with the visual index (4 bytes), the hit count (4) and one long tick
        // (8), so 4 + 4 + 8 = 16. Both frames share one visual, so the table has only index 0 and
        // index 1 is out of range.
        ByteBuffer.wrap(visual).putInt(visual.length - 16, 1);
        assertInvalid(visual);
    }

    /**
     * Packs the bytes again, because decode only accepts gzip input.
     */
    private static void assertInvalid(byte[] raw) throws IOException {
        byte[] bytes = gzip(raw);
        assertThrows(IOException.class, () -> TraceCodec.decode(bytes));
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (var in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (var out = new GZIPOutputStream(bytes)) {
            out.write(raw);
        }
        // The bytes are read only after the try block closes the stream, because closing writes
        // the gzip trailer.
        return bytes.toByteArray();
    }
}

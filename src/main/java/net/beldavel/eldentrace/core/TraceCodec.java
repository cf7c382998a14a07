/*
 * Converts a snapshot to a gzip-compressed byte record and back. Encoding writes a header, the
 * marker, the skin strings, the frame section and the recorded entities; decoding reads the same
 * sequence in the same order and also accepts version 1 records, which lack the entity section.
 * Equipment and entity metadata are written once each in a table and then referred to by index
 * from each frame. Both directions cap the uncompressed data and the compressed size at
 * MAX_RECORD_BYTES.
 */
package net.beldavel.eldentrace.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TraceCodec {
    private static final int MAGIC = 0x44545243;
    private static final int VERSION = 2;
    private static final int UTF8_BYTES_PER_CHAR = 4;

    private TraceCodec() {
    }

    public static byte[] encode(TraceSnapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This limit applies to bytes before compression, so a snapshot that would inflate past
        // the cap fails while writing.
        try (var out = new DataOutputStream(new Binary.BoundedOutput(new GZIPOutputStream(bytes), Limits.MAX_RECORD_BYTES))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            Binary.marker(out, snapshot.marker());
            Binary.string(out, snapshot.texture());
            Binary.string(out, snapshot.signature());
            writeFrames(out, snapshot.frames(), Function.identity());
            out.writeInt(snapshot.entities().size());
            for (TraceEntity entity : snapshot.entities()) {
                writeEntity(out, entity);
            }
        }
        // Checked after the try block because the gzip trailer is written only when the stream
        // closes, so the size is final only here.
        if (bytes.size() > Limits.MAX_RECORD_BYTES) {
            throw new IOException("Compressed record too large");
        }
        return bytes.toByteArray();
    }

    public static TraceSnapshot decode(byte[] bytes) throws IOException {
        if (bytes.length > Limits.MAX_RECORD_BYTES) {
            throw new IOException("Compressed record too large");
        }
        // Limiting the decompressed stream stops a small compressed input from expanding without
        // bound while it is read.
        try (var in = new DataInputStream(new Binary.BoundedInput(new GZIPInputStream(
                new ByteArrayInputStream(bytes)), Limits.MAX_RECORD_BYTES))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Unsupported trace format");
            }
            int version = in.readInt();
            if (version != 1 && version != VERSION) {
                throw new IOException("Unsupported trace version");
            }
            TraceMarker marker = Binary.marker(in);
            String texture = readSkinProperty(in);
            String signature = readSkinProperty(in);
            List<TraceFrame> frames = readFrames(in);
            // Version 1 records end after the frames, so they decode with no entities.
            int entityCount = version == 1 ? 0 : Binary.count(in, Limits.MAX_RECORDED_ENTITIES);
            ArrayList<TraceEntity> entities = new ArrayList<>(entityCount);
            for (int index = 0; index < entityCount; index++) {
                entities.add(readEntity(in));
            }
            // Any byte left after the last entity means the record does not match this layout, so
            // it is rejected rather than ignored.
            if (in.read() != -1) {
                throw new IOException("Trailing trace data");
            }
            return new TraceSnapshot(marker, texture, signature, frames, entities);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid trace data", exception);
        }
    }

    private static void writeEntity(DataOutput out, TraceEntity entity) throws IOException {
        Binary.uuid(out, entity.id());
        Binary.string(out, entity.type());
        Binary.string(out, entity.name());
        Binary.string(out, entity.texture());
        Binary.string(out, entity.signature());
        writeFrames(out, entity.frames(), TraceEntityFrame::state);
        // Builds a table of distinct metadata values in first-seen order, each mapped to its
        // position; visuals A, A, B, A give the table [A, B] and indexes 0, 0, 1, 0.
        LinkedHashMap<EntityVisual, Integer> visuals = new LinkedHashMap<>();
        for (TraceEntityFrame frame : entity.frames()) {
            visuals.computeIfAbsent(frame.visual(), ignored -> visuals.size());
        }
        out.writeInt(visuals.size());
        for (EntityVisual visual : visuals.keySet()) {
            visual.writeTo(out);
        }
        // This second pass must visit the frames in the same order writeFrames did, since the
        // reader pairs the nth age and index with the nth state.
        for (TraceEntityFrame frame : entity.frames()) {
            out.writeInt(frame.age());
            out.writeInt(visuals.get(frame.visual()));
        }
        out.writeInt(entity.damageTicks().size());
        for (long damageTick : entity.damageTicks()) {
            out.writeLong(damageTick);
        }
    }

    private static TraceEntity readEntity(DataInput in) throws IOException {
        UUID id = Binary.uuid(in);
        String type = Binary.string(in, Limits.MAX_ENTITY_TYPE_CHARS);
        String name = Binary.string(in, Limits.MAX_ENTITY_TYPE_CHARS);
        String texture = readSkinProperty(in);
        String signature = readSkinProperty(in);
        List<TraceFrame> states = readFrames(in);
        // There can be at most one distinct value per frame, so the frame cap also bounds this
        // table.
        int visualCount = Binary.count(in, Limits.MAX_FRAMES);
        ArrayList<EntityVisual> visuals = new ArrayList<>(visualCount);
        for (int index = 0; index < visualCount; index++) {
            visuals.add(new EntityVisual(Binary.bytes(in, Limits.MAX_ENTITY_DATA_BYTES)));
        }
        ArrayList<TraceEntityFrame> frames = new ArrayList<>(states.size());
        for (TraceFrame state : states) {
            int age = in.readInt();
            int visual = in.readInt();
            // An index outside the table just read means corrupt data; checking here turns it into
            // an IOException instead of an index error.
            if (visual < 0 || visual >= visuals.size()) {
                throw new IOException("Invalid entity metadata reference");
            }
            frames.add(new TraceEntityFrame(state, age, visuals.get(visual)));
        }
        int hitCount = Binary.count(in, Limits.MAX_FRAMES);
        ArrayList<Long> hits = new ArrayList<>(hitCount);
        for (int index = 0; index < hitCount; index++) {
            hits.add(in.readLong());
        }
        return new TraceEntity(id, type, name, texture, signature, frames, hits);
    }

    private static String readSkinProperty(DataInput in) throws IOException {
        // Four bytes per char is an upper bound on UTF-8 length, so 16,384 chars allow 65,536
        // bytes.
        return Binary.string(in, Limits.MAX_SKIN_PROPERTY_CHARS * UTF8_BYTES_PER_CHAR);
    }

    /**
     * The mapping function lets player frames and entity frames share one layout: player frames
     * pass themselves, entity frames pass their state.
     */
    private static <T> void writeFrames(DataOutput out, List<T> entries, Function<T, TraceFrame> state)
            throws IOException {
        LinkedHashMap<Equipment, Integer> equipment = new LinkedHashMap<>();
        for (T entry : entries) {
            equipment.computeIfAbsent(state.apply(entry).equipment(), ignored -> equipment.size());
        }
        out.writeInt(equipment.size());
        for (Equipment visual : equipment.keySet()) {
            visual.writeTo(out);
        }
        out.writeInt(entries.size());
        // Each frame takes 72 bytes: an 8-byte tick, three 8-byte coordinates, four 4-byte angles
        // and six further 4-byte fields ending with the equipment index.
        for (T entry : entries) {
            TraceFrame frame = state.apply(entry);
            out.writeLong(frame.tick());
            out.writeDouble(frame.x());
            out.writeDouble(frame.y());
            out.writeDouble(frame.z());
            out.writeFloat(frame.yaw());
            out.writeFloat(frame.pitch());
            out.writeFloat(frame.bodyYaw());
            out.writeFloat(frame.headYaw());
            out.writeInt(frame.pose());
            out.writeInt(frame.flags());
            out.writeFloat(frame.swing());
            out.writeFloat(frame.walkSpeed());
            out.writeInt(frame.useTicks());
            out.writeInt(equipment.get(frame.equipment()));
        }
    }

    private static List<TraceFrame> readFrames(DataInput in) throws IOException {
        int equipmentCount = Binary.count(in, Limits.MAX_FRAMES);
        ArrayList<Equipment> equipment = new ArrayList<>(equipmentCount);
        for (int index = 0; index < equipmentCount; index++) {
            byte[][] items = new byte[6][];
            for (int slot = 0; slot < 6; slot++) {
                items[slot] = Binary.bytes(in, Limits.MAX_ITEM_BYTES);
            }
            equipment.add(new Equipment(items));
        }
        // The fields below are read in exactly the order writeFrames writes them; changing one
        // side alone shifts every later value.
        int count = Binary.count(in, Limits.MAX_FRAMES);
        var frames = new ArrayList<TraceFrame>(count);
        for (int index = 0; index < count; index++) {
            long tick = in.readLong();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            float yaw = in.readFloat();
            float pitch = in.readFloat();
            float bodyYaw = in.readFloat();
            float headYaw = in.readFloat();
            int poseId = in.readInt();
            int flags = in.readInt();
            float swing = in.readFloat();
            float walkSpeed = in.readFloat();
            int useTicks = in.readInt();
            int equipmentId = in.readInt();
            if (equipmentId < 0 || equipmentId >= equipment.size()) {
                throw new IOException("Invalid equipment reference");
            }
            frames.add(new TraceFrame(tick, x, y, z, yaw, pitch, bodyYaw, headYaw, poseId, flags,
                    swing, walkSpeed, useTicks, equipment.get(equipmentId)));
        }
        return frames;
    }
}

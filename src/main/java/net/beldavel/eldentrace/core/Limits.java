/*
 * Shared caps on recording length, counts and byte sizes that the buffers, records and codec check
 * against.
 */
package net.beldavel.eldentrace.core;

public final class Limits {
    public static final int MAX_SECONDS = 60;
    public static final int MAX_RECORDS = 100;
    /**
     * Twenty ticks per second for 60 seconds, plus one because the buffers keep both ends of the
     * window: 1201 frames.
     */
    public static final int MAX_FRAMES = MAX_SECONDS * 20 + 1;
    public static final int MAX_ITEM_BYTES = 65_536;
    public static final int MAX_RECORD_BYTES = 8 * 1024 * 1024;
    public static final int MAX_RECORDED_ENTITIES = 16;
    public static final int MAX_TRACKED_ENTITIES = 32;
    public static final int MAX_ENTITY_DATA_BYTES = 32_768;
    public static final int MAX_ENTITY_TYPE_CHARS = 1024;
    public static final int MAX_ENTITY_NAME_CHARS = 256;
    /**
     * Counted in chars; the codec turns this into a byte cap by multiplying by four.
     */
    public static final int MAX_SKIN_PROPERTY_CHARS = 16_384;
    public static final double ENTITY_CAPTURE_DISTANCE = 32.0;
    public static final int CHUNK_BYTES = 16 * 1024;
    public static final int MAX_PACKET_BYTES = 32_000;
    public static final double INTERACTION_DISTANCE = 4.0;
    public static final double MARKER_DISTANCE = 64.0;

    private Limits() {
    }
}

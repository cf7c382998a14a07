/*
 * Bundles a trace's marker, skin texture and signature strings, its frame sequence and any
 * recorded nearby entities into one validated immutable unit. The constructor copies both lists
 * and enforces the size limits from Limits. It also checks frame ordering and the time span, and
 * that each entity fits inside the player's recorded tick range.
 */
package net.beldavel.eldentrace.core;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record TraceSnapshot(TraceMarker marker,
                            String texture,
                            String signature,
                            List<TraceFrame> frames,
                            List<TraceEntity> entities) {

    /**
     * Shortcut for traces that recorded no other entities.
     */
    public TraceSnapshot(TraceMarker marker, String texture, String signature, List<TraceFrame> frames) {
        this(marker, texture, signature, frames, List.of());
    }

    public TraceSnapshot {
        Objects.requireNonNull(marker);
        Objects.requireNonNull(texture);
        Objects.requireNonNull(signature);
        // Copying first makes the checks below apply to lists the caller can no longer mutate.
        frames = List.copyOf(frames);
        entities = List.copyOf(entities);
        if (texture.length() > Limits.MAX_SKIN_PROPERTY_CHARS || signature.length() > Limits.MAX_SKIN_PROPERTY_CHARS || frames.isEmpty()
            || frames.size() > Limits.MAX_FRAMES || entities.size() > Limits.MAX_RECORDED_ENTITIES) {
            throw new IllegalArgumentException("Invalid snapshot");
        }
        long firstTick = frames.get(0).tick();
        long previous = firstTick;
        // Ticks must strictly increase, so duplicate or out-of-order ticks are rejected.
        for (int i = 1; i < frames.size(); i++) {
            long tick = frames.get(i).tick();
            if (tick <= previous) throw new IllegalArgumentException("Invalid frame order");
            previous = tick;
        }
        // The span from first to last tick is capped at 1200 ticks; with 1200, first tick 100
        // allows a last tick up to 1300.
        long duration = previous - firstTick;
        if (duration < 0 || duration > 1200) {
            throw new IllegalArgumentException("Invalid duration");
        }
        HashSet<UUID> ids = new HashSet<>();
        // An entity may not reuse the owner's id or another entity's id. Its first and last frame
        // ticks must fall within the player's first..last tick range.
        for (TraceEntity entity : entities) {
            if (entity.id().equals(marker.ownerId()) || !ids.add(entity.id())
                || entity.frames().get(0).state().tick() < firstTick
                || entity.frames().get(entity.frames().size() - 1).state().tick() > previous) {
                throw new IllegalArgumentException("Entity outside recording or duplicate identity");
            }
        }
    }
}

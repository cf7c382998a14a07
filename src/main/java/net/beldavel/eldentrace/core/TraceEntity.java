/*
 * Immutable description of one recorded entity: identity, type, name, skin strings, frames and
 * damage ticks. The constructor copies both lists and rejects any value that breaks the size caps,
 * the lowercase namespace:path type form or the timing rules, so every instance has at least one
 * frame and at least one damage tick.
 */
package net.beldavel.eldentrace.core;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record TraceEntity(UUID id, String type, String name, String texture, String signature,
                          List<TraceEntityFrame> frames, List<Long> damageTicks) {
    private static final Pattern TYPE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public TraceEntity {
        Objects.requireNonNull(id);
        Objects.requireNonNull(type);
        Objects.requireNonNull(name);
        Objects.requireNonNull(texture);
        Objects.requireNonNull(signature);
        // List.copyOf makes the lists immutable and throws on null elements.
        frames = List.copyOf(frames);
        damageTicks = List.copyOf(damageTicks);
        if (type.length() > Limits.MAX_ENTITY_TYPE_CHARS || !TYPE.matcher(type).matches()
                || name.length() > Limits.MAX_ENTITY_NAME_CHARS
                || texture.length() > Limits.MAX_SKIN_PROPERTY_CHARS
                || signature.length() > Limits.MAX_SKIN_PROPERTY_CHARS
                || frames.isEmpty() || frames.size() > Limits.MAX_FRAMES
                || damageTicks.isEmpty() || damageTicks.size() > Limits.MAX_FRAMES) {
            throw new IllegalArgumentException("Invalid recorded entity");
        }
        // The span from first to last tick must fit the 60-second window of 1200 ticks.
        long first = frames.get(0).state().tick();
        long last = frames.get(frames.size() - 1).state().tick();
        long duration = last - first;
        if (duration < 0 || duration > (long) Limits.MAX_SECONDS * 20) {
            throw new IllegalArgumentException("Invalid entity duration");
        }
        for (int index = 1; index < frames.size(); index++) {
            if (frames.get(index).state().tick() <= frames.get(index - 1).state().tick()) {
                throw new IllegalArgumentException("Invalid entity frame order");
            }
        }
        // Walks damage ticks and frames together, both ascending, so each damage tick must equal
        // some frame tick; with frames 10, 11, 13 the ticks 11 and 13 pass, while 12 stops at
        // frame 13 and throws.
        int matchedFrame = 0;
        for (int index = 0; index < damageTicks.size(); index++) {
            long tick = damageTicks.get(index);
            if (index > 0 && tick <= damageTicks.get(index - 1)) {
                throw new IllegalArgumentException("Invalid entity damage time");
            }
            while (matchedFrame < frames.size() && frames.get(matchedFrame).state().tick() < tick) {
                matchedFrame++;
            }
            if (matchedFrame == frames.size() || frames.get(matchedFrame).state().tick() != tick) {
                throw new IllegalArgumentException("Invalid entity damage time");
            }
        }
    }
}

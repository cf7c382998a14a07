/*
 * For a fractional replay tick, picks the two recorded frames of an entity to blend and whether it
 * was damaged recently. Both lists are searched by binary search, so their ticks must be
 * ascending. The frame list needs at least one entry because index 0 is always read.
 */
package net.beldavel.eldentrace.visual;

import java.util.List;

import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceEntityFrame;

public final class EntityPlayback {
    private static final int DAMAGE_HIGHLIGHT_TICKS = 4;

    public record Sample(
        TraceEntityFrame from,
        TraceEntityFrame to,
        float fraction,
        boolean damaging
    ) {}

    private EntityPlayback() {}

    public static Sample sample(TraceEntity entity, double tick) {
        List<TraceEntityFrame> frames = entity.frames();
        int low = 0;
        int high = frames.size() - 1;
        while (low < high) {
            // Rounding middle up keeps low moving forward. The loop ends on the last frame at or
            // before the tick, or on index 0 when the tick comes before every frame.
            int middle = (low + high + 1) >>> 1;
            if (frames.get(middle).state().tick() <= tick) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        var lower = frames.get(low);
        var upper = frames.get(Math.min(low + 1, frames.size() - 1));
        long lowerTick = lower.state().tick();
        long upperTick = upper.state().tick();
        // Frames are only blended across adjacent ticks. Frames at 10 and 11 with tick 10.25 give
        // a fraction of 0.25. Frames at 10 and 13 give a fraction of 0 and hold the lower frame.
        boolean consecutive = upperTick == lowerTick + 1L;
        float fraction = consecutive
            ? (float) Math.max(0D, Math.min(1D, tick - lowerTick))
            : 0F;
        boolean damaging = damaging(entity.damageTicks(), tick);
        return new Sample(lower, consecutive ? upper : lower, fraction, damaging);
    }

    private static boolean damaging(List<Long> damageTicks, double tick) {
        int low = 0;
        int high = damageTicks.size();
        while (low < high) {
            // Counts the damage ticks at or before the cursor. The highlight lasts for 4 ticks
            // after the latest one, so damage at 20 lights ticks 20 up to just under 24.
            int middle = (low + high) >>> 1;
            if (damageTicks.get(middle) <= tick) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low > 0
            && tick - damageTicks.get(low - 1) < DAMAGE_HIGHLIGHT_TICKS;
    }
}

/*
 * Maps a replay clock tick to a sequence of phases: melt from the request, formation once ready,
 * playback for duration plus DEATH_TICKS, then return and settle. Progress values are clamped to
 * 0..1, and before ready is called the formation and later phases read as zero or false. With
 * requestedAt 0, ready at 5 and duration 100, formation starts at 12, playback at 44, return at
 * 164 and settle at 196, and finished becomes true at 208.
 */
package net.beldavel.eldentrace.visual;

public final class ReplayTransition {
    public static final int MELT_TICKS = 12;
    public static final int FORM_TICKS = 32;
    public static final int DEATH_TICKS = 20;
    public static final int RETURN_TICKS = 32;
    public static final int SETTLE_TICKS = 12;
    public static final double SHADOW_START = 0.82D;

    private final double requestedAt;
    private double formationAt;
    private boolean ready;

    public ReplayTransition(double requestedAt) {
        this.requestedAt = requestedAt;
    }

    public void ready(double tick) {
        // ready may be called only once, and never with a tick before the request; otherwise it
        // throws.
        if (ready || tick < requestedAt) {
            throw new IllegalStateException("Invalid replay preparation time");
        }
        // Formation waits for the melt to end even when preparation finished sooner.
        formationAt = Math.max(tick, requestedAt + MELT_TICKS);
        ready = true;
    }

    public double melt(double tick) {
        return smooth((tick - requestedAt) / MELT_TICKS);
    }

    public double formation(double tick) {
        return ready ? clamp((tick - formationAt) / FORM_TICKS) : 0D;
    }

    public boolean playing(double tick) {
        return ready && tick >= formationAt + FORM_TICKS;
    }

    public double cursor(double tick) {
        return ready ? Math.max(0D, tick - formationAt - FORM_TICKS) : 0D;
    }

    public double playbackCursor(double tick, double duration) {
        // The playback cursor stops at duration plus DEATH_TICKS during return and settle.
        return Math.min(cursor(tick), duration + DEATH_TICKS);
    }

    public boolean returning(double tick, double duration) {
        return playing(tick) && cursor(tick) >= duration + DEATH_TICKS;
    }

    public double returnProgress(double tick, double duration) {
        return ready
            ? clamp((cursor(tick) - duration - DEATH_TICKS) / RETURN_TICKS)
            : 0D;
    }

    public double settleProgress(double tick, double duration) {
        return ready
            ? clamp(
                (cursor(tick) - duration - DEATH_TICKS - RETURN_TICKS) / SETTLE_TICKS
            )
            : 0D;
    }

    /**
     * Body progress rises during formation and falls during return.
     */
    public double bodyProgress(double tick, double duration) {
        return returning(tick, duration)
            ? 1D - returnProgress(tick, duration)
            : formation(tick);
    }

    public float shadowOpacity(double tick, double duration) {
        // The shadow appears only once body progress passes 0.82. For example, body progress 0.91
        // maps to 0.5, which smooths to an opacity of 0.5.
        return (float) smooth((bodyProgress(tick, duration) - SHADOW_START) / (1D - SHADOW_START));
    }

    public double redness(double tick, double duration) {
        // Redness holds at 1 through the return, since settle progress is 0 then, and fades out
        // over the settle.
        return returning(tick, duration)
            ? 1D - smooth(settleProgress(tick, duration))
            : 0D;
    }

    public boolean finished(double tick, double duration) {
        return playing(tick)
            && cursor(tick) >= duration + DEATH_TICKS + RETURN_TICKS + SETTLE_TICKS;
    }

    public static double smooth(double value) {
        double t = clamp(value);
        // Smoothstep, which eases the clamped input so 0, 0.5 and 1 map to 0, 0.5 and 1.
        return t * t * (3D - 2D * t);
    }

    public static double clamp(double value) {
        return Math.max(0D, Math.min(1D, value));
    }
}

/*
 * Maps one replay progress value to per-fragment timing. flight staggers each fragment's start
 * across the progress range and gives it a fixed flight span, remaining shrinks the source as
 * fragments leave, and growth eases a fragment's scale over its flight; clampScale holds outside
 * scales to the range growth uses.
 */
package net.beldavel.eldentrace.visual.biomass;

import net.beldavel.eldentrace.visual.ReplayTransition;

public final class FragmentFlow {
    private static final double START = 0.02;
    private static final double END = 0.62;
    private static final double FLIGHT = 0.28;
    private static final double GROWTH_RATE = 4.0;
    private static final double GROWTH_RANGE = Math.expm1(GROWTH_RATE);
    private static final float MIN_SCALE = 0.1f;
    private static final float MAX_SCALE = 1.0f;

    private FragmentFlow() { }

    public static double flight(double progress, int index, int count) {
        if (count < 1 || index < 0 || index >= count) {
            throw new IllegalArgumentException("Invalid fragment index");
        }
        // Departures are spaced evenly from START to END: with count 4, index 2 departs at 0.42
        // and is halfway through its flight at 0.56. A single fragment departs at START because
        // the divisor is at least 1.
        double departure = START + (END - START) * index
                / Math.max(1, count - 1);
        return ReplayTransition.clamp((progress - departure) / FLIGHT);
    }

    public static float remaining(double progress) {
        double mass = ReplayTransition.clamp((progress - START) / (END - START));
        // The cube root turns the departed volume share into a linear scale, so half the mass gone
        // leaves about 0.79.
        return (float) Math.cbrt(1.0 - mass);
    }

    public static float growth(double flightProgress) {
        double progress = ReplayTransition.clamp(flightProgress);
        // Dividing by expm1 of the full rate maps 0 to 0 and 1 to 1 with a slow start; at 0.5 the
        // scale is about 0.21.
        double eased = Math.expm1(GROWTH_RATE * progress) / GROWTH_RANGE;
        return (float) (MIN_SCALE + (MAX_SCALE - MIN_SCALE) * eased);
    }

    public static float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }
}

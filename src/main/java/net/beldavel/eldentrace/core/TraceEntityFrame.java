/*
 * Pairs one entity's position state with its age and metadata, rejecting null parts and negative
 * ages.
 */
package net.beldavel.eldentrace.core;

import java.util.Objects;

public record TraceEntityFrame(TraceFrame state, int age, EntityVisual visual) {
    public TraceEntityFrame {
        Objects.requireNonNull(state);
        Objects.requireNonNull(visual);
        if (age < 0) {
            throw new IllegalArgumentException("Invalid entity age");
        }
    }
}

package net.beldavel.eldentrace.core;

import java.util.UUID;

/**
 * Where and whose a saved trace is; the fields are in the order Binary.marker writes them.
 */
public record TraceMarker(UUID traceId, UUID ownerId, String ownerName, String dimension,
                          double x, double y, double z, long createdAt) {

    /**
     * Squared, so no square root is taken; compare it against a squared reach. An offset of (1, 2,
     * 2) gives 9.
     */
    public double distanceSquared(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}

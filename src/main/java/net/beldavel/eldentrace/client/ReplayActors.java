/*
 * Builds replay actors from recorded entity tracks. Before each prepare pass, it attaches the
 * replayed player to whichever actor serves as its mount.
 */
package net.beldavel.eldentrace.client;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.beldavel.eldentrace.mixin.ReplayMountAccessor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

final class ReplayActors {
    private ReplayActors() {
    }

    static List<ReplayActor> create(ClientLevel level, List<TraceEntity> tracks) {
        var actors = new ArrayList<ReplayActor>(tracks.size());
        for (var track : tracks) {
            try {
                actors.add(new ReplayActor(level, track));
            } catch (Exception exception) {
                // A failing track is logged and skipped, so the list can be shorter than tracks.
                EldenTrace.LOGGER.warn("Cannot prepare recorded entity {} ({})", track.id(), track.type(), exception);
            }
        }
        return actors;
    }

    /**
     * A null ride means no mount. Otherwise the first actor with a non-null mountFor supplies the
     * mount, which is set before any actor prepares.
     */
    static void prepare(ReplayPlayer rider, List<ReplayActor> actors, double tick, boolean formation, boolean returning, TraceSnapshot.Ride ride) {
        Entity mount = null;
        if (ride != null) {
            for (var actor : actors) {
                mount = actor.mountFor(ride);
                if (mount != null) break;
            }
        }
        setMount(rider, mount);
        for (var actor : actors) {
            actor.prepare(tick, formation, returning, ride);
        }
    }

    private static void setMount(Entity rider, Entity mount) {
        var previous = rider.m_20202_();
        // When m_20202_ already returns the target mount, the links stay as they are.
        if (previous == mount) return;

        if (previous != null) {
            ((ReplayMountAccessor) previous).eldentrace$passengers(ImmutableList.of());
        }
        ((ReplayMountAccessor) rider).eldentrace$vehicle(mount);
        if (mount != null) {
            ((ReplayMountAccessor) mount).eldentrace$passengers(ImmutableList.of(rider));
        }
    }
}

/*
 * Keeps short per-entity motion histories around one server player so that the entities that
 * damaged the player can be replayed. Each tick it trims every buffer, drops tracks that emptied
 * after sampling, keeps sampling entities that have hit the player, and then samples the closest
 * nearby candidates up to the tracking cap. A damage report creates or reuses a track for both the
 * direct and the causing entity and marks a hit on it. finish returns frames and hits for tracks
 * hit within a tick range, most recent damage first.
 */
package net.beldavel.eldentrace.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.EntityVisualData;
import net.beldavel.eldentrace.core.EntityTraceBuffer;
import net.beldavel.eldentrace.core.EntityVisual;
import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceEntityFrame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

final class AttackerCapture {
    /**
     * The distance is squared so checks can compare directly against distanceToSqr.
     */
    private static final double CAPTURE_DISTANCE_SQUARED = Limits.ENTITY_CAPTURE_DISTANCE * Limits.ENTITY_CAPTURE_DISTANCE;
    /**
     * Sorts tracks by descending last damage tick, so tracks never hit (Long.MIN_VALUE) come last.
     */
    private static final Comparator<Track> RECENT_DAMAGE_FIRST =
            Comparator.comparingLong((Track track) -> track.buffer.lastDamage()).reversed();

    private final ServerPlayer player;
    private final int seconds;
    /**
     * Keyed by entity UUID. In get, a stored track whose entity object is not the current one for
     * that UUID is replaced.
     */
    private final Map<UUID, Track> tracks = new HashMap<>();

    private static final class Track {
        final Entity entity;
        final EntityFrameCapture capture;
        final EntityTraceBuffer buffer;
        EntityVisual visual;
        /**
         * Long.MIN_VALUE means the track has never been sampled. The field also blocks a second
         * sample in the same tick.
         */
        long sampled = Long.MIN_VALUE;
        /**
         * Once set, the track never samples again, so a failing entity costs one exception and one
         * debug log.
         */
        boolean failed;

        Track(Entity entity, int seconds) {
            this.entity = entity;
            capture = new EntityFrameCapture(entity);
            buffer = new EntityTraceBuffer(seconds);
        }

        void sample(long tick) {
            if (failed || sampled == tick) return;
            try {
                EntityVisual next = EntityVisualData.capture(entity);
                // An equal new capture keeps the previous visual instance, so consecutive frames
                // share one object.
                if (!next.equals(visual)) visual = next;
                // Negative tick counts are clamped to zero.
                buffer.add(new TraceEntityFrame(capture.frame(tick), Math.max(0, entity.tickCount), visual));
                sampled = tick;
            } catch (Exception exception) {
                failed = true;
                EldenTrace.LOGGER.debug("Cannot capture attacker {} ({})", entity.getUUID(), entity.getType(), exception);
            }
        }
    }

    AttackerCapture(ServerPlayer player, int seconds) {
        this.player = player;
        this.seconds = seconds;
    }

    void tick(long tick) {
        // Trimming comes first so that buffers emptied by it can be dropped in the same tick.
        tracks.values().forEach(track -> track.buffer.trim(tick));
        // Only tracks that have sampled at least once are removed when empty.
        tracks.values().removeIf(track -> track.buffer.empty() && track.sampled != Long.MIN_VALUE);

        // A track with a recorded hit keeps sampling even if it is outside the nearest set, as
        // long as its entity still exists in the player's level.
        for (Track track : tracks.values())
            if (track.buffer.lastDamage() != Long.MIN_VALUE && available(track.entity))
                track.sample(tick);

        // The box is inflated by the capture distance, and the predicate then cuts it down to a
        // sphere of that radius. The player itself is excluded.
        List<Entity> nearby = player.level().getEntities(player, player.getBoundingBox().inflate(Limits.ENTITY_CAPTURE_DISTANCE),
                entity -> candidate(entity) && entity.distanceToSqr(player) <= CAPTURE_DISTANCE_SQUARED);
        nearby.sort(Comparator.comparingDouble(player::distanceToSqr));
        int sampled = 0;
        for (Entity entity : nearby) {
            // The counter counts attempts, not successful samples, so at most MAX_TRACKED_ENTITIES
            // of the closest candidates are considered even when get refuses some of them.
            if (sampled++ >= Limits.MAX_TRACKED_ENTITIES) break;
            Track track = get(entity, false);
            // A null track means the cap is full and no track could be evicted for this entity.
            // Tracks already sampled in the loop above skip here.
            if (track != null) track.sample(tick);
        }
    }

    void damage(DamageSource source, long tick) {
        Entity direct = source.getDirectEntity();
        hit(direct, tick);
        // The causing entity, such as a projectile's shooter, gets its own hit when it differs
        // from the direct one. A null entity is dropped inside hit.
        if (source.getEntity() != direct) hit(source.getEntity(), tick);
    }

    private void hit(Entity entity, long tick) {
        // Skips a null entity, the player itself, and entities in a different level.
        if (entity == null || entity == player || entity.level() != player.level()) return;
        Track track = get(entity, true);
        track.sample(tick);
        // A hit is recorded only when a sample exists for this tick, so every hit has a frame at
        // its tick and a failed track records no hits.
        if (track.sampled == tick) track.buffer.hit(tick);
    }

    private Track get(Entity entity, boolean damage) {
        Track track = tracks.get(entity.getUUID());
        // Reuse requires the same object, not just the same UUID. Otherwise the old track is
        // dropped and a new one is built.
        if (track != null && track.entity == entity) return track;
        if (track != null) tracks.remove(entity.getUUID());
        // When the map is full, the eviction choice is the track with the oldest last damage
        // (never-hit tracks first), with ties broken by the greatest distance from the player.
        if (tracks.size() >= Limits.MAX_TRACKED_ENTITIES) {
            Track evict = tracks.values().stream().min(
                    Comparator.comparingLong((Track value) -> value.buffer.lastDamage())
                            .thenComparing(Comparator.comparingDouble((Track value) -> value.entity.distanceToSqr(player)).reversed())
            ).orElseThrow();
            // Proximity requests never evict a track that has been hit, and they evict only a
            // track farther away than the new entity; damage requests always evict. Example: with
            // the cap full of unhit tracks at 10 and 20 blocks, a new entity at 15 evicts the
            // 20-block track, while one at 25 gets null.
            if (!damage && (evict.buffer.lastDamage() != Long.MIN_VALUE
                    || evict.entity.distanceToSqr(player) <= entity.distanceToSqr(player))) return null;
            tracks.remove(evict.entity.getUUID());
        }
        track = new Track(entity, seconds);
        tracks.put(entity.getUUID(), track);
        return track;
    }

    List<TraceEntity> finish(long first, long last) {
        ArrayList<TraceEntity> result = new ArrayList<>();
        for (Track track : tracks.values().stream().sorted(RECENT_DAMAGE_FIRST).toList()) {
            // Tracks are taken most-recent-damage first, and at most MAX_RECORDED_ENTITIES tracks
            // with hits in the range are returned.
            if (result.size() == Limits.MAX_RECORDED_ENTITIES) break;
            List<Long> hits = track.buffer.hits(first, last);
            if (hits.isEmpty()) continue;
            // When the entity is still present, a final sample stamped with last is added before
            // the frames are read.
            if (available(track.entity)) track.sample(last);

            List<TraceEntityFrame> frames = track.buffer.frames(first, last);
            // Entities that are not players keep empty strings, not null, for their name and skin
            // fields.
            String name = "";
            String texture = "";
            String signature = "";
            if (track.entity instanceof Player attacker) {
                name = attacker.getGameProfile().name();
                var textures = attacker.getGameProfile().properties().get("textures");
                // Only the first textures property is used, and its signature stays empty when the
                // property has none.
                if (!textures.isEmpty()) {
                    var property = textures.iterator().next();
                    texture = property.value();
                    if (property.signature() != null) signature = property.signature();
                }
            }
            result.add(new TraceEntity(track.entity.getUUID(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(track.entity.getType()).toString(),
                    name, texture, signature, frames, hits));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    private boolean available(Entity entity) {
        return !entity.isRemoved() && entity.level() == player.level();
    }

    private static boolean candidate(Entity entity) {
        // Removed entities are excluded here, as they are in available.
        return !entity.isRemoved() && (
                entity instanceof LivingEntity ||
                entity instanceof Projectile ||
                entity instanceof PrimedTnt ||
                entity instanceof FallingBlockEntity ||
                entity instanceof EndCrystal ||
                entity instanceof AreaEffectCloud
        );
    }
}

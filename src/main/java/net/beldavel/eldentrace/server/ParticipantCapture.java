/*
 * Follows entities around one server player so that a recent window of their frames, hits and
 * horse rides can become replay participants. Each tick trims old data, samples the ridden horse,
 * resamples tracks that have a recorded damage, then samples up to 32 candidates ordered by their
 * m_20280_ value to the player. Damage calls remember the direct source and owner and mark a hit
 * on their tracks. finish picks at most 16 participants by priority and returns them with ride
 * intervals and supports from the shared RideHistory. Tracks are keyed by UUID and capped at 32,
 * and an eviction order protects the latest damage source, the player's m_20202_ entity and recent
 * participants.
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
import net.beldavel.eldentrace.core.RideHistory;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceEntityFrame;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

final class ParticipantCapture {
    /**
     * Compared against the m_20280_ value in the nearby filter; 32.0 * 32.0 = 1024.
     */
    private static final double CAPTURE_DISTANCE_SQUARED = 32.0D * 32.0D;

    record Result(List<TraceEntity> entities, List<TraceSnapshot.Ride> rides, Map<Long, Vec3> horseSupports) {
    }

    private final ServerPlayer player;
    private final int seconds;
    /**
     * Keyed by entity UUID; trackFor replaces an entry whose Track holds a different Entity object
     * with the same UUID.
     */
    private final Map<UUID, Track> tracks = new HashMap<>();
    /**
     * Per-tick record of the ridden horse UUID and its support position, trimmed to the same
     * seconds window as the tracks.
     */
    private final RideHistory<Vec3> riding = new RideHistory<>();
    /**
     * Set by each damage call, null when that part of the source was absent; read by
     * latestDamageSource to rank tracks.
     */
    private UUID lastDirectSource;
    private UUID lastSourceOwner;

    ParticipantCapture(ServerPlayer player, int seconds) {
        this.player = player;
        this.seconds = seconds;
    }

    void tick(long tick) {
        // Oldest tick still kept: seconds * 20 back, so seconds 10 at tick 1000 gives 800.
        long first = tick - (long) this.seconds * 20L;
        this.tracks.values().removeIf(track -> {
            track.buffer.trim(tick);
            // A ride older than the window is forgotten, so it no longer counts toward
            // lastParticipation.
            if (track.lastRide < first) {
                track.lastRide = Long.MIN_VALUE;
            }
            return track.buffer.empty() && track.sampled != Long.MIN_VALUE;
        });
        // Runs before other sampling, and trackFor is called with required true there, so the
        // ridden horse gets a track even when the map is full.
        this.captureMount(tick);

        for (Track track : this.tracks.values()) {
            // Damaged entities keep being sampled while m_213877_ is false and they share the
            // player's level, even outside the nearby range.
            if (track.buffer.lastDamage() != Long.MIN_VALUE && available(track.entity)) {
                track.sample(tick);
            }
        }

        List<Entity> nearby = CapturePlatform.level(this.player).m_6249_(
                this.player,
                this.player.m_20191_().m_82400_(32.0D),
                entity -> candidate(entity) && entity.m_20280_(this.player) <= CAPTURE_DISTANCE_SQUARED
        );
        // Ascending order, so the cap of 32 keeps the entities with the lowest m_20280_ values.
        nearby.sort(Comparator.comparingDouble(this.player::m_20280_));
        int count = Math.min(nearby.size(), 32);
        for (int index = 0; index < count; index++) {
            // Not required, so a full map may refuse this entity and return null.
            Track track = this.trackFor(nearby.get(index), false);
            if (track != null) {
                track.sample(tick);
            }
        }
    }

    private void captureMount(long tick) {
        this.riding.trim(tick - (long) this.seconds * 20L);
        Horse horse = CapturePlatform.riddenHorse(this.player);
        if (horse == null) {
            return;
        }

        Track track = this.trackFor(horse, true);
        // lastRide advances only when sampling succeeds, so a horse whose capture failed never
        // counts as ridden in finish.
        if (track.sample(tick)) {
            track.lastRide = tick;
        }
        this.riding.record(tick, horse.m_20148_(), SafeMarkerPosition.horseSupport(CapturePlatform.level(this.player), horse));
    }

    void damage(DamageSource source, long tick) {
        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        this.lastDirectSource = direct == null ? null : direct.m_20148_();
        this.lastSourceOwner = owner == null ? null : owner.m_20148_();
        this.hit(direct, tick);
        // The owner is hit separately only when it is a different object from the direct source.
        if (owner != direct) {
            this.hit(owner, tick);
        }
    }

    private void hit(Entity entity, long tick) {
        if (entity == null || entity == this.player || CapturePlatform.level(entity) != CapturePlatform.level(this.player)) {
            return;
        }
        Track track = this.trackFor(entity, true);
        // A hit is stored only when a frame for this tick exists, so a failed track gets no hits.
        if (track.sample(tick)) {
            track.buffer.hit(tick);
        }
    }

    private boolean latestDamageSource(Track track) {
        UUID id = track.entity.m_20148_();
        return id.equals(this.lastDirectSource) || id.equals(this.lastSourceOwner);
    }

    /**
     * An existing track is reused only for the same Entity object; a new object with a known UUID
     * replaces the old track without eviction, since existing is then non-null.
     */
    private Track trackFor(Entity entity, boolean required) {
        UUID id = entity.m_20148_();
        Track existing = this.tracks.get(id);
        if (existing != null && existing.entity == entity) {
            return existing;
        }

        // At 32 tracks, an optional request is refused if the weakest track has a participation
        // tick or a m_20280_ value no larger than the newcomer's; a required request always
        // evicts.
        if (existing == null && this.tracks.size() >= 32) {
            Track victim = this.evictionCandidate();
            if (!required && (victim.lastParticipation() != Long.MIN_VALUE
                    || victim.entity.m_20280_(this.player) <= entity.m_20280_(this.player))) {
                return null;
            }
            this.tracks.remove(victim.entity.m_20148_());
        }

        Track created = new Track(entity, this.seconds);
        this.tracks.put(id, created);
        return created;
    }

    private Track evictionCandidate() {
        // min picks the least worth keeping: first a track that is not the latest damage source,
        // then one that is not the player's m_20202_ entity, then the oldest participation, then
        // the largest m_20280_ value, because of the reversed comparator.
        Comparator<Track> retentionOrder = Comparator.comparing(this::latestDamageSource)
                .thenComparing(track -> track.entity == this.player.m_20202_())
                .thenComparingLong(Track::lastParticipation)
                .thenComparing(Comparator.comparingDouble((Track track) -> track.entity.m_20280_(this.player)).reversed());
        // Only reached when the map holds 32 tracks, so the stream is never empty.
        return this.tracks.values().stream().min(retentionOrder).orElseThrow();
    }

    Result finish(long first, long last) {
        this.captureMount(last);
        // After reversed, the latest damage source sorts first, then the most recent ride inside
        // the window, then the most recent damage.
        Comparator<Track> priority = Comparator.<Track, Boolean>comparing(this::latestDamageSource)
                .thenComparingLong(track -> track.lastRide >= first ? track.lastRide : Long.MIN_VALUE)
                .thenComparingLong(track -> track.buffer.lastDamage())
                .reversed();
        ArrayList<TraceEntity> selected = new ArrayList<>();
        for (Track track : this.tracks.values().stream().sorted(priority).toList()) {
            TraceEntity entity = this.finishTrack(track, first, last);
            if (entity != null) {
                selected.add(entity);
            }
            // Stops at 16 participants; tracks for which finishTrack returns null do not count.
            if (selected.size() == 16) {
                break;
            }
        }
        List<TraceEntity> entities = List.copyOf(selected);
        return new Result(entities, riding.intervals(first, last, entities), riding.supports());
    }

    private TraceEntity finishTrack(Track track, long first, long last) {
        List<Long> hits = track.buffer.hits(first, last);
        // A track with no hits between first and last and no ride tick in that range is dropped.
        if (hits.isEmpty() && (track.lastRide < first || track.lastRide > last)) {
            return null;
        }
        // A final sample at last makes the frames reach the end of the window while the entity is
        // still present.
        if (available(track.entity)) {
            track.sample(last);
        }
        List<TraceEntityFrame> frames = track.buffer.frames(first, last);
        UUID id = track.entity.m_20148_();
        // Ridden entities without hits keep only frames from ticks where the history shows the
        // player riding them; if none are left, there is no participant.
        if (hits.isEmpty()) {
            frames = frames.stream().filter(frame -> this.riding.riding(frame.state().tick(), id)).toList();
            if (frames.isEmpty()) {
                return null;
            }
        }
        PlayerAppearance appearance = track.entity instanceof Player participant
                ? CapturePlatform.appearance(participant)
                : PlayerAppearance.EMPTY;
        return new TraceEntity(
                id,
                CapturePlatform.typeId(track.entity),
                appearance.name(),
                appearance.texture(),
                appearance.signature(),
                frames,
                hits
        );
    }

    private boolean available(Entity entity) {
        return !entity.m_213877_() && CapturePlatform.level(entity) == CapturePlatform.level(this.player);
    }

    private static boolean candidate(Entity entity) {
        // Only entities with m_213877_ false and one of these six types are sampled as nearby.
        return !entity.m_213877_() && (entity instanceof LivingEntity
                || entity instanceof Projectile
                || entity instanceof PrimedTnt
                || entity instanceof FallingBlockEntity
                || entity instanceof EndCrystal
                || entity instanceof AreaEffectCloud);
    }

    private static final class Track {
        final Entity entity;
        final EntityFrameCapture capture;
        final EntityTraceBuffer buffer;
        EntityVisual visual;
        long sampled = Long.MIN_VALUE;
        long lastRide = Long.MIN_VALUE;
        boolean failed;

        Track(Entity entity, int seconds) {
            this.entity = entity;
            this.capture = new EntityFrameCapture(entity);
            this.buffer = new EntityTraceBuffer(seconds);
        }

        /**
         * A repeat call for the already sampled tick returns true without adding a frame; after
         * any exception the track is marked failed and every other call returns false.
         */
        boolean sample(long tick) {
            if (this.sampled == tick) {
                return true;
            }
            if (this.failed) {
                return false;
            }
            try {
                EntityVisual next = EntityVisualData.capture(this.entity);
                // An equal visual keeps the previous instance, so consecutive frames share one
                // object.
                if (!next.equals(this.visual)) {
                    this.visual = next;
                }
                this.buffer.add(new TraceEntityFrame(this.capture.frame(tick), Math.max(0, this.entity.f_19797_), this.visual));
                this.sampled = tick;
                return true;
            } catch (Exception exception) {
                this.failed = true;
                EldenTrace.LOGGER.debug("Cannot capture replay participant {} ({})", this.entity.m_20148_(), this.entity.m_6095_(), exception);
                return false;
            }
        }

        long lastParticipation() {
            // Long.MIN_VALUE when neither a ride nor a damage was recorded.
            return Math.max(this.lastRide, this.buffer.lastDamage());
        }
    }
}

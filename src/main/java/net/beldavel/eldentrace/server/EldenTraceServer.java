/*
 * Records each online player's recent movement and incoming damage every server tick, and turns a
 * death into a pending trace that is saved a couple of ticks later. Saving, loading and clearing
 * run on one background storage thread; their results come back to the server thread through
 * onServer, where storageGeneration discards any that started before a clean. Saved markers are
 * indexed by dimension and 16-block cell so that each tick viewers get only add/remove deltas for
 * markers near them. A viewer can request one trace at a time; it is loaded off-thread and then
 * streamed in a few chunks per tick while the viewer can still see the marker.
 */
package net.beldavel.eldentrace.server;

import com.mojang.authlib.properties.Property;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.core.TraceBuffer;
import net.beldavel.eldentrace.core.TraceConfig;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceFrame;
import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.beldavel.eldentrace.core.TraceStore;
import net.beldavel.eldentrace.core.TraceWire;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class EldenTraceServer implements AutoCloseable {
    /**
     * Results of cleanAll: STARTED once deletion is queued, BUSY while a clean runs or the storage
     * queue rejects the task, UNAVAILABLE after close.
     */
    enum CleanStatus { STARTED, BUSY, UNAVAILABLE }

    /**
     * Capacity of the storage thread's queue; once it holds this many waiting tasks, submit
     * returns false.
     */
    private static final int IO_QUEUE_LIMIT = 128;
    /**
     * Deaths beyond this many unsaved entries are logged and dropped.
     */
    private static final int PENDING_LIMIT = 128;
    /**
     * Markers depend on player position, so viewers are resynced on this period even when no
     * marker changed.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;
    /**
     * Minimum tick gap between accepted trace requests from one viewer.
     */
    private static final int REQUEST_INTERVAL_TICKS = 5;
    /**
     * Maximum adds, and separately removes, carried by one Markers message.
     */
    private static final int MARKER_BATCH_SIZE = 64;
    /**
     * Trace chunks sent per viewer per tick; a trace of 10 parts takes three ticks, sending 4, 4
     * and 2.
     */
    private static final int TRANSFER_PARTS_PER_TICK = 4;
    /**
     * Radius in 16-block cells that covers MARKER_DISTANCE; rounding up makes partly covered cells
     * count too, so a 40-block distance gives 3.
     */
    private static final int MARKER_CHUNK_RADIUS = (int) Math.ceil(
        Limits.MARKER_DISTANCE / 16.0D);
    /**
     * Squared so it can be compared with distanceSquared without a square root.
     */
    private static final double MARKER_DISTANCE_SQUARED = Limits.MARKER_DISTANCE
        * Limits.MARKER_DISTANCE;
    private static final double INTERACTION_DISTANCE_SQUARED = Limits.INTERACTION_DISTANCE
        * Limits.INTERACTION_DISTANCE;

    private final MinecraftServer server;
    private final ServerTransport transport;
    private final TraceConfig config;
    private final Path storageDirectory;
    private final ThreadPoolExecutor worker;
    /**
     * One recording per player UUID; capture replaces it when the player object or dimension
     * changes.
     */
    private final Map<UUID, PlayerCapture> captures = new HashMap<>();
    /**
     * Identity set of player objects whose death was already captured; it blocks a second capture
     * and any further damage capture for that same object.
     */
    private final Set<ServerPlayer> dead = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Deaths waiting for their due tick before savePending writes them.
     */
    private final List<Pending> pending = new ArrayList<>();
    private final Map<UUID, TraceMarker> markers = new HashMap<>();
    /**
     * Trace ids bucketed by dimension and cell; addMarker and removeMarker keep it in step with
     * markers.
     */
    private final Map<Cell, Set<UUID>> spatial = new HashMap<>();
    /**
     * Sync and request state for each online player the transport supports.
     */
    private final Map<UUID, Viewer> viewers = new HashMap<>();

    /**
     * Assigned on the storage thread by openStorage or clearStorage; null while storage is
     * unopened or failed to open.
     */
    private TraceStore store;
    /**
     * Volatile because onServer reads it from the storage thread and close may clear it from
     * another.
     */
    private volatile boolean active = true;
    /**
     * True once storage has opened or been cleared; gates syncing, saving and trace requests.
     */
    private boolean ready;
    /**
     * Set when markers change so the next tick syncs every viewer; tick clears it after all
     * viewers were processed.
     */
    private boolean dirty;
    private boolean storageFailed;
    private boolean cleaning;
    /**
     * Own tick counter; it only advances when tick passes its guards, so it stops during a clean.
     */
    private long tick;
    // Bumped on every clean so results from storage work started earlier are discarded.
    private long storageGeneration;

    /**
     * Cell coordinates are floor(block coordinate) >> 4, the same grid as chunks.
     */
    private record Cell(String dimension, int x, int z) {
    }

    /**
     * Captured death data held until tick reaches due; texture and signature are empty strings
     * when the profile has none.
     */
    private record Pending(long due, UUID owner, String name, String dimension,
                           String texture, String signature,
                           List<TraceFrame> frames, List<TraceEntity> entities) {
    }

    private static final class Viewer {
        final ServerPlayer player;
        String dimension = "";
        /**
         * Trace ids the client was last told about; sync diffs against it.
         */
        final Set<UUID> known = new HashSet<>();
        final RequestSession requests = new RequestSession();
        /**
         * Half of Long.MIN_VALUE keeps tick - lastRequest from overflowing, so the first request
         * always passes the rate limit.
         */
        long lastRequest = Long.MIN_VALUE / 2L;
        /**
         * Loaded trace being streamed, or null when nothing is in flight.
         */
        Transfer transfer;

        Viewer(ServerPlayer player) {
            this.player = player;
        }

        /**
         * Invalidates the current ticket so a late load result is dropped, and stops any stream.
         */
        void cancelRequest() {
            requests.cancel();
            transfer = null;
        }
    }

    /**
     * part is the index of the next chunk to send.
     */
    private static final class Transfer {
        final TraceWire.Request request;
        final byte[] data;
        int part;

        Transfer(TraceWire.Request request, byte[] data) {
            this.request = request;
            this.data = data;
        }
    }

    /**
     * The storage executor has one daemon thread and a bounded queue; because it is
     * single-threaded, every task submitted later runs after openStorage has finished.
     */
    EldenTraceServer(MinecraftServer server, Path configDirectory,
                     Path storageDirectory, ServerTransport transport) {
        this.server = server;
        this.transport = transport;
        config = TraceConfig.load(configDirectory, EldenTrace.LOGGER::warn);
        this.storageDirectory = storageDirectory;
        worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(IO_QUEUE_LIMIT), runnable -> {
                Thread thread = new Thread(runnable, "Elden Trace storage");
                thread.setDaemon(true);
                return thread;
            });
        // Captured so a clean started before storage finishes opening discards this result.
        long generation = storageGeneration;
        worker.execute(() -> openStorage(generation));
    }

    /**
     * Runs on the storage thread; on success the restored markers are published and ready is set,
     * on failure storageFailed halts tick and recording.
     */
    private void openStorage(long generation) {
        try {
            store = new TraceStore(storageDirectory,
                config.maxRecordsPerPlayer(), EldenTrace.LOGGER::warn);
            List<TraceMarker> restored = store.markers();
            onServer(() -> {
                if (storageGeneration != generation) {
                    return;
                }
                restored.forEach(this::addMarker);
                ready = true;
                dirty = true;
            });
        } catch (Exception exception) {
            EldenTrace.LOGGER.error("Elden Trace storage could not be opened; existing files preserved",
                exception);
            onServer(() -> {
                if (storageGeneration != generation) {
                    return;
                }
                storageFailed = true;
                captures.clear();
                pending.clear();
            });
        }
    }

    /**
     * Drops the player's recording so the next tick starts a fresh one.
     */
    public void reset(ServerPlayer player) {
        captures.remove(player.getUUID());
    }

    /**
     * Immutable copy of the current markers.
     */
    List<TraceMarker> markerSnapshot() {
        return List.copyOf(markers.values());
    }

    /**
     * Reuses the existing recording only when it belongs to this exact player object and
     * dimension, so one recording never spans a respawn or a dimension change.
     */
    private PlayerCapture capture(ServerPlayer player) {
        String dimension = player.level().dimension().identifier().toString();
        PlayerCapture capture = captures.get(player.getUUID());
        if (capture == null || capture.player != player
            || !capture.dimension.equals(dimension)) {
            capture = new PlayerCapture(player, config.recordingSeconds());
            captures.put(player.getUUID(), capture);
        }
        return capture;
    }

    /**
     * tick is incremented at the start of the next tick call, so tick + 1 stamps the damage with
     * the frame number that will be recorded next.
     */
    public void damage(ServerPlayer player, DamageSource source) {
        if (active && !storageFailed && !cleaning && !dead.contains(player)) {
            try {
                capture(player).attackers.damage(source, tick + 1L);
            } catch (Exception exception) {
                EldenTrace.LOGGER.warn("Cannot capture damage source for {}",
                    player.getUUID(), exception);
            }
        }
    }

    /**
     * dead.add returns false for a player object already captured, so each death is captured once.
     */
    public void death(ServerPlayer player) {
        if (!active || storageFailed || cleaning || !dead.add(player)) {
            return;
        }
        try {
            // Removed so the player's next life starts a new recording.
            PlayerCapture capture = captures.remove(player.getUUID());
            String dimension = player.level().dimension().identifier().toString();
            if (capture == null || capture.player != player
                || !capture.dimension.equals(dimension)) {
                capture = new PlayerCapture(player, config.recordingSeconds());
            }
            // A final frame at tick + 1 is appended; the first and last frame ticks are then
            // passed as the window for the attacker list.
            List<TraceFrame> frames = capture.buffer.finish(capture.frame(tick + 1L));
            List<TraceEntity> entities = capture.attackers.finish(
                frames.get(0).tick(), frames.get(frames.size() - 1).tick());
            Collection<Property> textures = player.getGameProfile().properties().get("textures");
            // Only the first skin texture property is kept, or none when the profile has no
            // textures.
            Property texture = textures.isEmpty() ? null : textures.iterator().next();
            // Checked after capture; a full queue drops this death entirely.
            if (pending.size() >= PENDING_LIMIT) {
                EldenTrace.LOGGER.warn("Elden Trace pending queue is full; skipped death for {}",
                    player.getUUID());
                return;
            }
            // Due two ticks ahead: a death at tick 100 is saved when savePending runs at tick 102.
            pending.add(new Pending(tick + 2L, player.getUUID(),
                player.getGameProfile().name(), dimension,
                texture == null ? "" : texture.value(),
                texture == null || texture.signature() == null ? "" : texture.signature(),
                frames, entities));
        } catch (Exception exception) {
            EldenTrace.LOGGER.error("Could not capture death for {}", player.getUUID(),
                exception);
        }
    }

    public void tick() {
        if (!active || storageFailed || cleaning) {
            return;
        }
        // Advanced before recording so frames captured this tick carry the new number.
        tick++;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : players) {
            online.add(player.getUUID());
            capturePlayer(player);
            updateViewer(player);
        }
        // Drops recordings of players who went offline.
        captures.keySet().retainAll(online);
        viewers.values().removeIf(viewer -> {
            if (online.contains(viewer.player.getUUID())) {
                return false;
            }
            viewer.cancelRequest();
            return true;
        });
        // Forgets death entries whose player object is no longer the one online for that UUID, as
        // after respawn or logout.
        dead.removeIf(player ->
            server.getPlayerList().getPlayer(player.getUUID()) != player);
        // Cleared after every viewer has synced; save and load callbacks arriving later through
        // onServer set it again.
        dirty = false;
        if (ready) {
            savePending();
        }
    }

    private void capturePlayer(ServerPlayer player) {
        // Dead players are not recorded; a living one leaves dead, which re-enables damage and
        // death capture for it.
        if (!player.isAlive()) {
            return;
        }
        dead.remove(player);
        PlayerCapture capture = capture(player);
        try {
            capture.buffer.add(capture.frame(tick));
            capture.attackers.tick(tick);
        } catch (Exception exception) {
            // On failure the recording is dropped so the next tick starts a fresh one.
            captures.remove(player.getUUID());
            EldenTrace.LOGGER.warn("Recording interrupted for {}", player.getUUID(),
                exception);
        }
    }

    private void updateViewer(ServerPlayer player) {
        if (!transport.supports(player)) {
            return;
        }
        Viewer viewer = viewers.get(player.getUUID());
        // A new player object for the same UUID gets a new viewer, and the old viewer's request is
        // cancelled.
        if (viewer == null || viewer.player != player) {
            if (viewer != null) {
                viewer.cancelRequest();
            }
            viewer = new Viewer(player);
            viewers.put(player.getUUID(), viewer);
        }
        // Syncs when markers changed, on the periodic interval, or when the viewer has never been
        // synced.
        if (ready && (dirty || tick % SYNC_INTERVAL_TICKS == 0L
            || viewer.dimension.isEmpty())) {
            sync(viewer);
        }
        sendTransfer(viewer);
    }

    /**
     * Entries whose due tick has passed are removed whether or not they produce a marker; an
     * unloaded dimension or no suitable frame drops the trace.
     */
    private void savePending() {
        Iterator<Pending> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Pending candidate = iterator.next();
            if (candidate.due > tick) {
                continue;
            }
            iterator.remove();
            // The stored dimension string is parsed back into a level key.
            ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, Identifier.parse(candidate.dimension)));
            if (level == null) {
                continue;
            }
            // The marker goes at a recorded frame that SafeMarkerPosition accepts.
            TraceFrame location = TraceBuffer.findMarker(candidate.frames,
                frame -> SafeMarkerPosition.test(level, frame));
            if (location == null) {
                continue;
            }
            // The marker is raised 0.9 blocks above the frame position.
            TraceMarker marker = new TraceMarker(UUID.randomUUID(), candidate.owner,
                candidate.name, candidate.dimension, location.x(),
                location.y() + 0.9D, location.z(), System.currentTimeMillis());
            TraceSnapshot trace = new TraceSnapshot(marker, candidate.texture,
                candidate.signature, candidate.frames, candidate.entities);
            long generation = storageGeneration;
            // Written on the storage thread; the ids the store reports removed and the added
            // marker are applied on the server thread, unless a clean has since bumped the
            // generation.
            submit(() -> {
                try {
                    TraceStore.Saved saved = store.save(trace);
                    onServer(() -> {
                        if (storageGeneration != generation) {
                            return;
                        }
                        saved.removed().forEach(this::removeMarker);
                        addMarker(saved.added());
                        dirty = true;
                    });
                } catch (Exception exception) {
                    EldenTrace.LOGGER.error(
                        "Could not save trace {}; previous traces retained",
                        marker.traceId(), exception);
                }
            });
        }
    }

    /**
     * The clearing task is queued first; if the queue rejects it nothing changes and BUSY is
     * returned. Otherwise in-memory state is wiped at once and each viewer gets a reset message
     * with empty lists.
     */
    CleanStatus cleanAll(IntConsumer success, Consumer<Exception> failure) {
        if (!active) {
            return CleanStatus.UNAVAILABLE;
        }
        if (cleaning || !submit(() -> clearStorage(success, failure))) {
            return CleanStatus.BUSY;
        }
        cleaning = true;
        storageGeneration++;
        captures.clear();
        pending.clear();
        markers.clear();
        spatial.clear();
        for (Viewer viewer : viewers.values()) {
            viewer.cancelRequest();
            viewer.known.clear();
            send(viewer.player, new TraceWire.Markers(true, List.of(), List.of()));
        }
        dirty = false;
        return CleanStatus.STARTED;
    }

    /**
     * Runs on the storage thread. With no store, opening had failed, so files are cleared directly
     * and a new store is opened. On failure the markers still in the store are restored and
     * storageFailed reflects whether any store exists.
     */
    private void clearStorage(IntConsumer success, Consumer<Exception> failure) {
        try {
            int deleted = store == null ? TraceStore.clearAll(storageDirectory)
                : store.clearAll();
            if (store == null) {
                store = new TraceStore(storageDirectory,
                    config.maxRecordsPerPlayer(), EldenTrace.LOGGER::warn);
            }
            onServer(() -> {
                cleaning = false;
                storageFailed = false;
                ready = true;
                dirty = true;
                success.accept(deleted);
            });
        } catch (Exception exception) {
            EldenTrace.LOGGER.error("Could not clear all Elden Trace records",
                exception);
            List<TraceMarker> remaining = store == null ? List.of() : store.markers();
            onServer(() -> {
                remaining.forEach(this::addMarker);
                cleaning = false;
                storageFailed = store == null;
                ready = store != null;
                dirty = true;
                failure.accept(exception);
            });
        }
    }

    /**
     * Every marker is entered in both maps so sync can find it by cell.
     */
    private void addMarker(TraceMarker marker) {
        markers.put(marker.traceId(), marker);
        spatial.computeIfAbsent(cell(marker), key -> new HashSet<>())
            .add(marker.traceId());
    }

    /**
     * Flooring first matters for negatives: x = -0.5 floors to -1 and -1 >> 4 is -1, whereas
     * casting alone would give 0.
     */
    private Cell cell(TraceMarker marker) {
        return new Cell(marker.dimension(), (int) Math.floor(marker.x()) >> 4,
            (int) Math.floor(marker.z()) >> 4);
    }

    /**
     * Empty buckets are removed so spatial holds only occupied cells.
     */
    private void removeMarker(UUID id) {
        TraceMarker marker = markers.remove(id);
        if (marker == null) {
            return;
        }
        Cell cell = cell(marker);
        Set<UUID> bucket = spatial.get(cell);
        if (bucket != null) {
            bucket.remove(id);
            if (bucket.isEmpty()) {
                spatial.remove(cell);
            }
        }
    }

    /**
     * A dimension change clears known, cancels any request and flags the first message as a reset.
     * Only cells the client tracks within the cell radius are scanned, and each marker then passes
     * an exact distance check; the dimension in the cell key excludes other dimensions.
     */
    private void sync(Viewer viewer) {
        ServerPlayer player = viewer.player;
        String dimension = player.level().dimension().identifier().toString();
        boolean reset = !dimension.equals(viewer.dimension);
        if (reset) {
            viewer.known.clear();
            viewer.cancelRequest();
            viewer.dimension = dimension;
        }
        Set<UUID> nearby = new HashSet<>();
        int cx = player.blockPosition().getX() >> 4;
        int cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - MARKER_CHUNK_RADIUS; x <= cx + MARKER_CHUNK_RADIUS; x++) {
            for (int z = cz - MARKER_CHUNK_RADIUS; z <= cz + MARKER_CHUNK_RADIUS; z++) {
                if (!player.getChunkTrackingView().contains(x, z)) {
                    continue;
                }
                for (UUID id : spatial.getOrDefault(new Cell(dimension, x, z), Set.of())) {
                    TraceMarker marker = markers.get(id);
                    if (marker.distanceSquared(player.getX(), player.getY(), player.getZ())
                        <= MARKER_DISTANCE_SQUARED) {
                        nearby.add(id);
                    }
                }
            }
        }
        // Markers newly in range become adds; known ids now out of range become removes.
        List<TraceMarker> added = nearby.stream().filter(id -> !viewer.known.contains(id))
            .map(markers::get).toList();
        List<UUID> removed = viewer.known.stream().filter(id -> !nearby.contains(id))
            .toList();
        if (reset || !added.isEmpty() || !removed.isEmpty()) {
            // Batches follow the longer list: 130 adds and 10 removes give (130 + 63) / 64 = 3
            // messages, with 64, 64 and 2 adds and 10, 0 and 0 removes. Clamping with Math.min
            // keeps subList bounds valid, and Math.max(1, ...) still sends a reset when both lists
            // are empty.
            int batches = Math.max(1, (Math.max(added.size(), removed.size())
                + MARKER_BATCH_SIZE - 1) / MARKER_BATCH_SIZE);
            for (int part = 0; part < batches; part++) {
                int start = part * MARKER_BATCH_SIZE;
                send(player, new TraceWire.Markers(reset && part == 0,
                    added.subList(Math.min(start, added.size()),
                        Math.min(start + MARKER_BATCH_SIZE, added.size())),
                    removed.subList(Math.min(start, removed.size()),
                        Math.min(start + MARKER_BATCH_SIZE, removed.size()))));
            }
        }
        // known becomes exactly the in-range set that was just sent.
        viewer.known.clear();
        viewer.known.addAll(nearby);
    }

    /**
     * Non-request messages are ignored and undecodable ones are logged at debug level. A request
     * five ticks after the last accepted one passes; at lastRequest 100, a request at tick 103
     * gets BUSY and one at 105 is accepted. Each accepted request replaces the ticket and stops
     * any current stream.
     */
    public void receive(ServerPlayer player, byte[] bytes) {
        try {
            if (!(TraceWire.decode(bytes) instanceof TraceWire.Request request)) {
                return;
            }
            Viewer viewer = viewers.get(player.getUUID());
            if (!active || !ready || cleaning || viewer == null
                || viewer.player != player) {
                fail(player, request, TraceWire.Error.UNAVAILABLE);
                return;
            }
            if (tick - viewer.lastRequest < REQUEST_INTERVAL_TICKS) {
                fail(player, request, TraceWire.Error.BUSY);
                return;
            }
            viewer.lastRequest = tick;
            viewer.transfer = null;
            RequestSession.Ticket ticket = viewer.requests.begin(request);
            TraceMarker marker = markers.get(request.traceId());
            if (marker == null) {
                fail(player, request, TraceWire.Error.UNAVAILABLE);
                return;
            }
            if (!canView(player, marker)) {
                fail(player, request, TraceWire.Error.TOO_FAR);
                return;
            }
            // The load is queued; a full queue answers BUSY.
            if (!submit(() -> loadTrace(viewer, ticket))) {
                fail(player, request, TraceWire.Error.BUSY);
            }
        } catch (IOException exception) {
            EldenTrace.LOGGER.debug("Rejected malformed Elden Trace request from {}",
                player.getUUID());
        }
    }

    /**
     * Runs on the storage thread; both the result and the failure reach the client only if the
     * ticket is still current.
     */
    private void loadTrace(Viewer viewer, RequestSession.Ticket ticket) {
        TraceWire.Request request = ticket.request();
        try {
            byte[] data = store.load(request.traceId());
            onServer(() -> completeLoad(viewer, ticket, data));
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn("Could not load trace {}", request.traceId(),
                exception);
            onServer(() -> {
                if (currentRequest(viewer, ticket)) {
                    fail(viewer.player, request, TraceWire.Error.LOAD_FAILED);
                }
            });
        }
    }

    /**
     * The marker and line of sight are rechecked because the marker may be gone or the player may
     * have moved while the trace loaded.
     */
    private void completeLoad(Viewer viewer, RequestSession.Ticket ticket, byte[] data) {
        if (!currentRequest(viewer, ticket)) {
            return;
        }
        TraceWire.Request request = ticket.request();
        TraceMarker marker = markers.get(request.traceId());
        if (marker == null) {
            fail(viewer.player, request, TraceWire.Error.UNAVAILABLE);
            return;
        }
        if (!canView(viewer.player, marker)) {
            fail(viewer.player, request, TraceWire.Error.TOO_FAR);
            return;
        }
        viewer.transfer = new Transfer(request, data);
    }

    /**
     * Current only while this viewer is still registered, the ticket is its latest, and the same
     * player object is online.
     */
    private boolean currentRequest(Viewer viewer, RequestSession.Ticket ticket) {
        return viewers.get(viewer.player.getUUID()) == viewer
            && viewer.requests.isCurrent(ticket)
            && server.getPlayerList().getPlayer(viewer.player.getUUID()) == viewer.player;
    }

    /**
     * Viewable only when the player is alive, in the marker's dimension, within interaction
     * distance from the eye, the marker's chunk is already loaded (getChunkNow does not load it),
     * and a collider ray from the eye reaches the marker without hitting a block; fluids are
     * ignored.
     */
    private boolean canView(ServerPlayer player, TraceMarker marker) {
        Vec3 eye = player.getEyePosition();
        if (!player.isAlive() || !marker.dimension().equals(player.level().dimension()
            .identifier().toString())) {
            return false;
        }
        if (marker.distanceSquared(eye.x, eye.y, eye.z) > INTERACTION_DISTANCE_SQUARED) {
            return false;
        }
        BlockPos position = BlockPos.containing(marker.x(), marker.y(), marker.z());
        if (player.level().getChunkSource().getChunkNow(position.getX() >> 4,
            position.getZ() >> 4) == null) {
            return false;
        }
        BlockHitResult hit = player.level().clip(new ClipContext(eye,
            new Vec3(marker.x(), marker.y(), marker.z()),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }

    private void sendTransfer(Viewer viewer) {
        Transfer transfer = viewer.transfer;
        if (transfer == null) {
            return;
        }
        TraceMarker marker = markers.get(transfer.request.traceId());
        // Rechecked every tick, so moving out of view aborts the stream with TOO_FAR.
        if (marker == null || !canView(viewer.player, marker)) {
            fail(viewer.player, transfer.request, marker == null
                ? TraceWire.Error.UNAVAILABLE : TraceWire.Error.TOO_FAR);
            viewer.transfer = null;
            return;
        }
        // Ceiling division: with 1000-byte chunks a 2500-byte trace has 3 parts at offsets 0, 1000
        // and 2000, the last holding 500 bytes. Empty data gives 0 parts, so nothing is sent and
        // the transfer is cleared.
        int total = (transfer.data.length + Limits.CHUNK_BYTES - 1)
            / Limits.CHUNK_BYTES;
        for (int sent = 0; sent < TRANSFER_PARTS_PER_TICK && transfer.part < total; sent++) {
            int offset = transfer.part * Limits.CHUNK_BYTES;
            send(viewer.player, new TraceWire.Chunk(transfer.request.traceId(),
                transfer.request.requestId(), transfer.part, total, transfer.data.length,
                Arrays.copyOfRange(transfer.data, offset, Math.min(offset
                    + Limits.CHUNK_BYTES, transfer.data.length))));
            transfer.part++;
        }
        if (transfer.part == total) {
            viewer.transfer = null;
        }
    }

    /**
     * The failure carries the request's ids so the client can match it.
     */
    private void fail(ServerPlayer player, TraceWire.Request request,
                      TraceWire.Error error) {
        send(player, new TraceWire.Failure(request.traceId(), request.requestId(), error));
    }

    /**
     * Unsupported players are skipped and send errors are logged rather than thrown, so one failed
     * send does not abort the tick.
     */
    private void send(ServerPlayer player, TraceWire.Message message) {
        try {
            if (transport.supports(player)) {
                transport.send(player, TraceWire.encode(message));
            }
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn("Could not send Elden Trace data to {}",
                player.getUUID(), exception);
        }
    }

    /**
     * Returns false when the queue is full or the executor has shut down.
     */
    private boolean submit(Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            EldenTrace.LOGGER.warn("Elden Trace IO queue is full or closed");
            return false;
        }
    }

    /**
     * active is checked when posting and again when the action runs, so callbacks queued before
     * close do nothing.
     */
    private void onServer(Runnable action) {
        if (active) {
            server.execute(() -> {
                if (active) {
                    action.run();
                }
            });
        }
    }

    @Override
    public void close() {
        active = false;
        captures.clear();
        pending.clear();
        viewers.clear();
        markers.clear();
        spatial.clear();
        dead.clear();
        worker.shutdown();
        try {
            if (!worker.awaitTermination(15L, TimeUnit.SECONDS)) {
                EldenTrace.LOGGER.warn("Elden Trace storage is still finishing pending writes");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}

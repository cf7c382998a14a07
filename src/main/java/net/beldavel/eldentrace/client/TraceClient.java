/*
 * Tracks trace markers sent by the server, picks the one the player looks at, requests its replay
 * and turns the answer into geometry for each frame. Incoming packets are moved to the client
 * thread. Chunks are reassembled there, decoded on one daemon worker, and handed back through
 * Minecraft.execute to build a ReplayPlayer. State is kept in static fields. requestId acts as a
 * token: cancel bumps it, and any chunk, failure or worker result carrying an older value is
 * dropped. extract builds and freezes a SceneGeometry for the frame, and submit only replays that
 * prepared scene.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.core.TraceCodec;
import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.beldavel.eldentrace.core.TraceWire;
import net.beldavel.eldentrace.core.TransferAssembler;
import net.beldavel.eldentrace.network.ClientPacketReceiver;
import net.beldavel.eldentrace.visual.ReplayClock;
import net.beldavel.eldentrace.visual.ReplayTransition;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;

/// Coordinates marker discovery, replay requests, decoding, and rendering.
public final class TraceClient {
    public static final KeyMapping VIEW_KEY = new KeyMapping("key.eldentrace.view",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("eldentrace", "eldentrace")));

    /**
     * The deadline is pushed forward on every accepted chunk, so this limits time without data
     * rather than total download time.
     */
    private static final long REQUEST_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(15L);
    /**
     * Markers of the current dimension, keyed by trace UUID. The map is cleared on a level or
     * connection change and on a server reset.
     */
    private static final Map<UUID, TraceMarker> MARKERS = new HashMap<>();
    private static final ReplayClock CLOCK = new ReplayClock();
    /**
     * Up to four decodes wait in the queue. When the thread is busy and the queue is full, the
     * default abort policy throws RejectedExecutionException, which receive reports as
     * load_failed.
     */
    private static final ThreadPoolExecutor WORKER =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(4),
                    runnable -> {
                        Thread thread = new Thread(runnable, "Elden Trace decode");
                        thread.setDaemon(true);
                        return thread;
                    });
    private static Consumer<byte[]> sender;
    private static ClientLevel level;
    private static ClientPacketListener connection;
    private static UUID selected;
    /**
     * Bumped by every cancel; chunks, failures and decode results carrying an older value are
     * ignored.
     */
    private static long requestId;
    private static long deadline;
    private static long clientTicks;
    private static TransferAssembler assembler;
    private static ReplayPlayer replay;
    private static ReplayTransition transition;
    /**
     * Volatile; extract publishes a frozen scene here, or null, and submit reads it.
     */
    private static volatile SceneGeometry preparedScene;
    private static boolean reloadRegistered;

    private TraceClient() {
    }

    public static void configure(Consumer<byte[]> send) {
        sender = send;
        ClientPacketReceiver.register(TraceClient::receive);
    }

    /**
     * Marks the listener as registered so that tick does not add its own fallback listener.
     */
    public static ResourceManagerReloadListener reloadListener() {
        reloadRegistered = true;
        return manager -> TraceRenderer.reload();
    }

    private static void updateWorld() {
        var mc = Minecraft.getInstance();
        // A new level or connection drops the markers, the prepared scene, the renderer features,
        // the clock and any request, so nothing from the previous world is drawn or accepted.
        if (mc.level != level || mc.getConnection() != connection) {
            preparedScene = null;
            TraceRenderer.reload();
            MARKERS.clear();
            cancel();
            CLOCK.reset();
            level = mc.level;
            connection = mc.getConnection();
        }
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        updateWorld();
        if (!reloadRegistered && mc.getResourceManager() instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener((ResourceManagerReloadListener) manager -> TraceRenderer.reload());
            reloadRegistered = true;
        }
        if (level == null || mc.player == null) return;
        // The clock is sampled before the pause check, so it is also fed ticks where the game is
        // paused.
        var time = presentationTime();
        if (mc.isPaused()) return;
        clientTicks++;
        // Times out only while data is awaited (a trace is selected but there is no replay yet).
        // Comparing the difference with zero keeps the check correct even if nanoTime wraps.
        if (selected != null && replay == null && System.nanoTime() - deadline > 0L) {
            error("timeout");
            cancel();
        }
        // Once the transition reports the end, cancel clears selected, so the marker can be
        // targeted again.
        if (replay != null && transition.finished(time, replay.duration())) cancel();

        while (VIEW_KEY.consumeClick()) {
            // Clicks made while a screen is open are drained without acting on them.
            if (mc.gui.screen() != null) continue;
            var marker = target();
            if (marker != null) request(marker);
        }
        // clientTicks counts only unpaused ticks, so the hint is refreshed every fifth of them
        // while no screen is open.
        if (mc.gui.screen() == null && clientTicks % 5L == 0L) {
            var marker = target();
            if (marker != null && !marker.traceId().equals(selected)) {
                mc.gui.hud.setOverlayMessage(
                        Component.translatable(
                                "eldentrace.view_hint",
                                VIEW_KEY.getTranslatedKeyMessage(),
                                marker.ownerName()),
                        false);
            }
        }
    }

    /**
     * Returns the marker whose hit box the look ray meets first within INTERACTION_DISTANCE, or
     * null.
     */
    private static TraceMarker target() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || level == null) return null;
        var eye = mc.player.getEyePosition();
        var end = eye.add(mc.player.getViewVector(1F).scale(Limits.INTERACTION_DISTANCE));
        // Preserve ordinary collision: do not allow reaching around a block wall to select a marker.
        var block = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // Starts from the distance to where the block clip ends, so a marker wins only if its box
        // is hit strictly closer; on a tie the block wins.
        double nearest = block.getLocation().distanceToSqr(eye);
        double range = Limits.INTERACTION_DISTANCE * Limits.INTERACTION_DISTANCE;
        String dimension = level.dimension().identifier().toString();
        TraceMarker target = null;
        for (var marker : MARKERS.values()) {
            if (marker.traceId().equals(selected) || !marker.dimension().equals(dimension)) continue;
            // A cheap distance test on the marker position comes before the box test; range is
            // squared to match distanceSquared.
            if (marker.distanceSquared(eye.x, eye.y, eye.z) > range) continue;
            // The box is lifted by BiomassRenderer.bob at the current clock tick, so the hit area
            // moves with that offset.
            double bob = BiomassRenderer.bob(marker.traceId(), CLOCK.ticks(), 0D);
            var box = new AABB(
                    marker.x() - BiomassRenderer.TARGET_RADIUS, marker.y() + bob - BiomassRenderer.TARGET_BOTTOM,
                    marker.z() - BiomassRenderer.TARGET_RADIUS, marker.x() + BiomassRenderer.TARGET_RADIUS,
                    marker.y() + bob + BiomassRenderer.TARGET_TOP, marker.z() + BiomassRenderer.TARGET_RADIUS);
            var hit = box.clip(eye, end);
            if (hit.isEmpty()) continue;
            double distance = hit.get().distanceToSqr(eye);
            if (distance < nearest) {
                nearest = distance;
                target = marker;
            }
        }
        return target;
    }

    private static void request(TraceMarker marker) {
        if (sender == null) return;
        // cancel must come first: it bumps requestId and clears selected, so the fields set below
        // belong to a fresh request id.
        cancel();
        selected = marker.traceId();
        transition = new ReplayTransition(presentationTime());
        // Clears the view hint once a marker is chosen.
        Minecraft.getInstance().gui.hud.setOverlayMessage(Component.empty(), false);
        assembler = new TransferAssembler(selected, requestId);
        deadline = System.nanoTime() + REQUEST_TIMEOUT_NANOS;
        try {
            sender.accept(TraceWire.encode(new TraceWire.Request(selected, requestId)));
        } catch (Exception exception) {
            error("load_failed");
            cancel();
        }
    }

    public static void receive(byte[] data) {
        var mc = Minecraft.getInstance();
        if (!mc.isSameThread()) {
            // Packets from other threads are re-posted to the client thread, where all this state
            // is read and written.
            mc.execute(() -> receive(data));
            return;
        }
        // Checking the world first means a packet that arrives after a level or connection change
        // is handled against freshly cleared state.
        updateWorld();
        if (level == null) return;
        try {
            var message = TraceWire.decode(data);
            if (message instanceof TraceWire.Markers markers) receiveMarkers(markers);
            else if (message instanceof TraceWire.Failure failure) receiveFailure(failure);
            else if (message instanceof TraceWire.Chunk chunk) receiveChunk(chunk);
        } catch (Exception exception) {
            // A malformed message or a failing handler cancels whatever request is active.
            EldenTrace.LOGGER.warn("Invalid Elden Trace response", exception);
            error("load_failed");
            cancel();
        }
    }

    private static void receiveMarkers(TraceWire.Markers markers) {
        // A reset replaces the whole marker set, so the active request and the prepared scene are
        // dropped too.
        if (markers.reset()) {
            preparedScene = null;
            TraceRenderer.reload();
            MARKERS.clear();
            cancel();
        }
        for (var removed : markers.removed()) {
            MARKERS.remove(removed);
            if (removed.equals(selected)) cancel();
        }
        String dimension = level.dimension().identifier().toString();
        for (var marker : markers.added()) {
            // Only markers of the current dimension are kept.
            if (marker.dimension().equals(dimension)) MARKERS.put(marker.traceId(), marker);
        }
    }

    private static void receiveFailure(TraceWire.Failure failure) {
        // Failures for an older request id or for another trace are stale and ignored.
        if (failure.requestId() != requestId || !failure.traceId().equals(selected)) return;
        if (failure.error() == TraceWire.Error.UNAVAILABLE) MARKERS.remove(selected);
        // The error name becomes the message key suffix; for example UNAVAILABLE gives
        // eldentrace.error.unavailable.
        error(failure.error().name().toLowerCase(Locale.ROOT));
        cancel();
    }

    private static void receiveChunk(TraceWire.Chunk chunk) throws IOException {
        // assembler is null once a transfer is complete, so later chunks of the same request are
        // dropped.
        if (assembler == null || chunk.requestId() != requestId || !chunk.traceId().equals(selected)) return;
        byte[] encoded = assembler.accept(chunk);
        // The deadline is refreshed for every accepted chunk; a null result means more chunks are
        // still needed.
        deadline = System.nanoTime() + REQUEST_TIMEOUT_NANOS;
        if (encoded == null) return;
        assembler = null;
        // The worker gets the request id, trace and world as they are now, so its result can later
        // be matched against the request that is current then.
        long token = requestId;
        var id = selected;
        var requestedLevel = level;
        var requestedConnection = connection;
        WORKER.execute(() -> decodeReplay(encoded, token, id, requestedLevel, requestedConnection));
    }

    private static void decodeReplay(
            byte[] encoded,
            long token,
            UUID id,
            ClientLevel requestedLevel,
            ClientPacketListener requestedConnection) {
        var mc = Minecraft.getInstance();
        try {
            var snapshot = TraceCodec.decode(encoded);
            // A payload for a trace other than the requested one is treated as a decode failure.
            if (!snapshot.marker().traceId().equals(id)) throw new IOException("Trace UUID differs from request");
            mc.execute(() -> prepareReplay(snapshot, token, id, requestedLevel, requestedConnection));
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn("Cannot decode replay {}", id, exception);
            mc.execute(() -> {
                // Errors from a request that has been cancelled since, or whose world has changed,
                // are dropped silently.
                if (!currentRequest(token, requestedLevel, requestedConnection)) return;
                error("load_failed");
                cancel();
            });
        }
    }

    private static boolean currentRequest(
            long token,
            ClientLevel requestedLevel,
            ClientPacketListener requestedConnection) {
        var mc = Minecraft.getInstance();
        // Match both the explicit cancellation token and the client session/world that requested it.
        return requestId == token && mc.level == requestedLevel && mc.getConnection() == requestedConnection;
    }

    private static void prepareReplay(
            TraceSnapshot snapshot,
            long token,
            UUID id,
            ClientLevel requestedLevel,
            ClientPacketListener requestedConnection) {
        // The marker must still exist, since a marker update may have removed it while decoding
        // ran.
        if (!currentRequest(token, requestedLevel, requestedConnection) || !MARKERS.containsKey(id)) return;
        try {
            // The player is built on the client thread against the level that made the request;
            // only after that is the transition marked ready.
            replay = new ReplayPlayer(requestedLevel, snapshot);
            transition.ready(presentationTime());
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn("Cannot prepare replay {}", id, exception);
            error("load_failed");
            cancel();
        }
    }

    private static double presentationTime() {
        return CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static void extract(Camera camera) {
        // Cleared first, so an early return leaves nothing to submit instead of the previous
        // frame's scene.
        preparedScene = null;
        PoseStack pose = new PoseStack();
        var mc = Minecraft.getInstance();
        // Nothing is drawn for a level other than the one the markers belong to, or when there are
        // no markers.
        if (mc.level == null || mc.level != level || MARKERS.isEmpty()) return;
        double time = presentationTime();
        double duration = replay == null ? 0D : replay.duration();
        double playback = replay == null ? 0D : transition.playbackCursor(time, duration);
        boolean returning = replay != null && transition.returning(time, duration);
        BiomassFormation replayMesh = null;
        if (replay != null) {
            // A null result means frame preparation failed and has already cancelled the request,
            // so this frame is skipped.
            replayMesh = prepareFrame(playback, returning);
            if (replayMesh == null) return;
        }
        var buffers = new SceneGeometry();
        // formation stays 0 while no request is active.
        double formation = transition == null ? 0D : transition.bodyProgress(time, duration);
        // While returning, the selected marker's melt follows the return redness.
        double returnRedness = returning ? transition.redness(time, duration) : 0D;
        for (var marker : MARKERS.values()) {
            // Markers in unloaded chunks are skipped.
            if (!level.hasChunkAt(BlockPos.containing(marker.x(), marker.y(), marker.z()))) continue;
            boolean selectedMarker = marker.traceId().equals(selected);
            // Only the selected marker melts: by the return redness while returning, otherwise by
            // the transition's melt at this time.
            double melt = selectedMarker
                    ? (returning ? returnRedness : transition.melt(time))
                    : 0D;
            BiomassRenderer.marker(
                    marker, pose, camera, buffers, time, melt,
                    selectedMarker ? formation : 0D,
                    selectedMarker ? returnRedness : 0D);
        }
        if (replay != null) {
            renderReplay(pose, camera, buffers, replayMesh, time, playback, formation, returning);
        }
        // Freezing before publishing means submit never receives a scene that still accepts new
        // vertices.
        preparedScene = buffers.freeze();
    }

    public static void submit(PoseStack pose, SubmitNodeCollector collector) {
        // The field is read once, so the null check and the call use the same scene even if the
        // field is reset between them.
        var scene = preparedScene;
        if (scene != null) scene.submit(pose, collector);
    }

    private static BiomassFormation prepareFrame(double playback, boolean returning) {
        try {
            // advance gets the cursor cut to whole ticks (12.7 becomes 12), while apply and
            // prepareActors get the exact cursor.
            replay.advance((int) playback);
            replay.apply(playback);
            replay.prepareActors(playback, returning);
            return returning ? replay.returnFormation() : replay.formation();
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn("Cannot prepare replay frame {}", selected, exception);
            error("load_failed");
            cancel();
            return null;
        }
    }

    private static void renderReplay(
            PoseStack pose,
            Camera camera,
            SceneBuffers buffers,
            BiomassFormation replayMesh,
            double time,
            double playback,
            double formation,
            boolean returning) {
        // Ghost opacity is 0.45 times the transition's shadow opacity; at zero neither the ghost
        // nor the actors are drawn.
        float ghost = 0.45F * transition.shadowOpacity(time, replay.duration());
        if (ghost > 0F) {
            // The return phase draws the ghost without partial-tick interpolation.
            float tick = returning ? 0F : (float) (playback - Math.floor(playback));
            // Outside the return phase the partial tick is the cursor's fraction; for example
            // 12.25 gives 0.25.
            TraceRenderer.ghost(replay, pose, camera, buffers, tick, ghost);
            replay.renderActors(pose, camera, buffers, ghost, returning);
        }
        var marker = MARKERS.get(selected);
        // The formation is drawn only while the selected marker is still in the map.
        if (marker != null) {
            BiomassRenderer.form(replay, replayMesh, marker, pose, camera, buffers, time, formation, returning);
            replay.formActors(marker, pose, camera, buffers, time, formation, returning);
        }
    }

    private static void error(String code) {
        // Without a player the error message is not shown.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().gui.hud.setOverlayMessage(
                    Component.translatable("eldentrace.error." + code), false);
        }
    }

    private static void cancel() {
        // Bumping requestId voids stale chunks, failures and decode results. Clearing the queue
        // drops waiting decodes, and a decode already running is filtered out later by its token.
        requestId++;
        selected = null;
        assembler = null;
        replay = null;
        transition = null;
        WORKER.getQueue().clear();
        preparedScene = null;
    }
}

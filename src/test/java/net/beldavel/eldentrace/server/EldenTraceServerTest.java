/*
 * Drives the server runtime end to end on a ServerFixture. The tests cover config reading, the
 * recording window before a death, trace files and the per-owner limit, marker sync within range,
 * chunked trace requests and their failures, the clean-all command, and restarts of the recording.
 * Saves, syncs and cleanups finish over later ticks, so each test ticks until something observable
 * holds: files in the traces folder, or messages that fixture.transport captured for a player. The
 * helpers at the bottom wait for storage, kill with an empty damage source, and decode every trace
 * file on disk.
 */
package net.beldavel.eldentrace.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.beldavel.eldentrace.core.TraceCodec;
import net.beldavel.eldentrace.core.TraceEntity;
import net.beldavel.eldentrace.core.TraceFrame;
import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceSnapshot;
import net.beldavel.eldentrace.core.TraceWire;
import net.beldavel.eldentrace.core.TransferAssembler;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EldenTraceServerTest {
    @TempDir
    Path directory;

    @Test
    void startWritesDefaultsReadsTheConfigAndRestoresMarkers() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            JsonObject config = JsonParser.parseString(Files.readString(fixture.config.resolve("eldentrace.json"))).getAsJsonObject();
            // A fresh start writes the defaults: 3 records and 5 seconds.
            assertEquals(3, config.get("maxRecordsPerPlayer").getAsInt());
            assertEquals(5, config.get("recordingSeconds").getAsInt());
            fixture.stop();

            // The server is stopped first so that the next start reads these values.
            Files.writeString(fixture.config.resolve("eldentrace.json"), "{\"maxRecordsPerPlayer\": 1, \"recordingSeconds\": 1}");
            fixture.start();
            ServerPlayer player = ready(fixture, "Ann");
            // 40 ticks is longer than the one-second window, so the oldest frames must be dropped.
            fixture.tick(40);
            die(fixture, player);
            TraceSnapshot first = awaitTraces(fixture, 1).get(0);
            // One second of recording: 20 ticks before the death frame.
            assertEquals(20, last(first).tick() - first.frames().get(0).tick());
            // respawn returns a new player object, and that new player is the one killed.
            die(fixture, fixture.server.getPlayerList().respawn(player));
            // A limit of one record: the second trace replaces the first.
            fixture.tickUntil("the first removed", () -> !Files.exists(fixture.traces().resolve(first.marker().traceId() + ".trace")));
            TraceSnapshot second = awaitTraces(fixture, 1).get(0);

            fixture.stop();
            // After a restart, the marker is read back from the store and sent to a player who
            // joins.
            fixture.start();
            ServerPlayer viewer = fixture.join("Ann");
            fixture.tickUntil("the restored marker", () -> fixture.transport.take(viewer, TraceWire.Markers.class).stream()
                    .anyMatch(markers -> markers.added().contains(second.marker())));
        }
    }

    @Test
    void mobKillsPlayerAndTheTraceIsSavedOnSafeGroundWithinTheLimit() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            ServerPlayer player = ready(fixture, "Ann");
            Level level = player.level();
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD, 1));
            player.setPose(Pose.CROUCHING);
            // At 9 health, the third zombie hit is the one that kills.
            player.setHealth(9.0F);
            // A cobweb at x 1 and lava at x 2, the spots the player is moved into below.
            level.setBlockAndUpdate(new BlockPos(1, 0, 0), Blocks.COBWEB.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(2, 0, 0), Blocks.LAVA.defaultBlockState());
            Zombie zombie = fixture.spawn(EntityTypes.ZOMBIE, player.level(), -1.5D, 0.0D, 0.5D);
            fixture.tick(30);
            // Last seconds in a tagged block, then in lava, where the third hit kills.
            player.setPos(1.5D, 0.0D, 0.5D);
            fixture.tick(5);
            player.setPos(2.5D, 0.0D, 0.5D);
            fixture.tickUntil("the death", () -> !player.isAlive());

            TraceSnapshot trace = awaitTraces(fixture, 1).get(0);
            // The marker stays at the spawn spot (0.5, 0.5) and not at the cobweb or lava where
            // the player last stood. Its height 0.9 is above the feet, the same chest height the
            // loader scenario looks at.
            assertEquals(new TraceMarker(trace.marker().traceId(), player.getUUID(), "Ann", "minecraft:overworld",
                    0.5D, 0.9D, 0.5D, trace.marker().createdAt()), trace.marker());
            // 30 + 5 ticks passed before the lava, so more than 35 frames.
            assertTrue(trace.frames().size() > 35);
            assertEquals(2.5D, last(trace).x());
            assertEquals(Pose.CROUCHING.ordinal(), last(trace).pose());
            // Slot 4 holds the main hand, as the message says.
            assertTrue(last(trace).equipment().item(4).length > 0, "main hand recorded");
            // The trace carries the profile's "textures" property value as its texture.
            assertEquals(player.getGameProfile().properties().get("textures").iterator().next().value(), trace.texture());
            TraceEntity attacker = trace.entities().get(0);
            assertEquals(List.of(zombie.getUUID(), "minecraft:zombie"), List.of(attacker.id(), attacker.type()));
            List<Long> hits = attacker.damageTicks();
            assertEquals(3, hits.size());
            // The hits are 20 ticks apart, and the killing hit falls on the death frame's tick.
            assertEquals(List.of(20L, 20L), List.of(hits.get(1) - hits.get(0), hits.get(2) - hits.get(1)));
            assertEquals(last(trace).tick(), (long) hits.get(2));

            // The fourth trace of one owner (limit 3) deletes the oldest.
            level.setBlockAndUpdate(new BlockPos(1, 0, 0), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(2, 0, 0), Blocks.AIR.defaultBlockState());
            ServerPlayer current = player;
            for (int death = 2; death <= 4; death++) {
                current = fixture.server.getPlayerList().respawn(current);
                die(fixture, current);
                // The count grows to 2 and 3, then stays at 3 because of the limit.
                awaitTraces(fixture, Math.min(death, 3));
            }
            fixture.tickUntil("the oldest removed", () -> !Files.exists(fixture.traces().resolve(trace.marker().traceId() + ".trace")));
            assertEquals(3, traces(fixture).size());
        }
    }

    @Test
    void markersReachPlayersWithin64BlocksAndFollowThem() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            TraceMarker marker = deathAtSpawn(fixture);
            ServerPlayer near = fixture.join("Near");
            ServerPlayer far = fixture.join("Far");
            // Near is 40 blocks from the marker, inside 64; Far is 100 blocks away, outside it.
            near.setPos(40.5D, 0.0D, 0.5D);
            far.setPos(100.5D, 0.0D, 0.5D);
            fixture.tickUntil("the marker", () -> fixture.transport.take(near, TraceWire.Markers.class).stream()
                    .anyMatch(markers -> markers.added().equals(List.of(marker))));
            // 20 more ticks give Far time to receive markers, yet none of its batches may add any.
            fixture.tick(20);
            assertTrue(fixture.transport.take(far, TraceWire.Markers.class).stream().allMatch(markers -> markers.added().isEmpty()));

            // At 80 blocks, Near is out of range, so the marker is removed.
            near.setPos(80.5D, 0.0D, 0.5D);
            fixture.tickUntil("the removal", () -> fixture.transport.take(near, TraceWire.Markers.class).stream()
                    .anyMatch(markers -> markers.removed().equals(List.of(marker.traceId()))));
            // Changing dimension sends a batch with the reset flag set.
            near.teleportTo(fixture.server.getLevel(Level.NETHER), 0.5D, 0.0D, 0.5D);
            fixture.tickUntil("the reset", () -> fixture.transport.take(near, TraceWire.Markers.class).stream()
                    .anyMatch(TraceWire.Markers::reset));
        }
    }

    @Test
    void requestsGetTheTraceInChunksOrAFailure() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            TraceMarker marker = deathAtSpawn(fixture);
            ServerPlayer viewer = fixture.join("Seer");
            // The viewer stands 2 blocks from the marker.
            viewer.setPos(2.5D, 0.0D, 0.5D);
            fixture.tickUntil("the marker", () -> !fixture.transport.take(viewer, TraceWire.Markers.class).isEmpty());

            fixture.receive(viewer, new TraceWire.Request(marker.traceId(), 1L));
            fixture.receive(viewer, new TraceWire.Request(marker.traceId(), 2L));
            // The second request arrives while the first is being served, so it is refused as
            // BUSY. Passing null only collects failures, without ticking or sending anything.
            assertEquals(List.of(TraceWire.Error.BUSY), failures(fixture, viewer, null, 0));
            TransferAssembler assembler = new TransferAssembler(marker.traceId(), 1L);
            // A one-element array lets the lambda store the finished bytes.
            byte[][] complete = new byte[1][];
            fixture.tickUntil("the chunks", () -> {
                for (TraceWire.Chunk chunk : fixture.transport.take(viewer, TraceWire.Chunk.class)) {
                    try {
                        byte[] bytes = assembler.accept(chunk);
                        if (bytes != null) complete[0] = bytes;
                    } catch (IOException exception) {
                        throw new AssertionError(exception);
                    }
                }
                return complete[0] != null;
            });
            // The joined chunks equal the stored file byte for byte.
            assertArrayEquals(Files.readAllBytes(fixture.traces().resolve(marker.traceId() + ".trace")), complete[0]);
            assertEquals(marker, TraceCodec.decode(complete[0]).marker());

            // A random id matches no trace.
            assertEquals(List.of(TraceWire.Error.UNAVAILABLE), failures(fixture, viewer, new TraceWire.Request(UUID.randomUUID(), 3L), 5));
            // A block between the eye and the marker hides it.
            viewer.level().setBlockAndUpdate(new BlockPos(1, 1, 0), Blocks.STONE.defaultBlockState());
            // The stone at (1, 1, 0) lies between the viewer at x 2.5 and the marker at x 0.5. A
            // blocked line of sight is answered as TOO_FAR as well.
            assertEquals(List.of(TraceWire.Error.TOO_FAR), failures(fixture, viewer, new TraceWire.Request(marker.traceId(), 4L), 5));
            viewer.level().setBlockAndUpdate(new BlockPos(1, 1, 0), Blocks.AIR.defaultBlockState());
            viewer.setPos(10.5D, 0.0D, 0.5D);
            // At 10 blocks, distance alone gives TOO_FAR.
            assertEquals(List.of(TraceWire.Error.TOO_FAR), failures(fixture, viewer, new TraceWire.Request(marker.traceId(), 5L), 5));
        }
    }

    @Test
    void cleanAllNeedsAGamemasterDeletesEveryTraceAndAnswersBusyMeanwhile() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            // The command is registered directly on the server's dispatcher.
            EldenTraceCommands.register(fixture.server.getCommands().getDispatcher());
            deathAtSpawn(fixture);
            ServerPlayer viewer = fixture.join("Seer");
            fixture.tickUntil("the marker", () -> !fixture.transport.take(viewer, TraceWire.Markers.class).isEmpty());

            // false runs the command without gamemaster rights, and the command then reads as
            // unknown.
            List<String> refused = fixture.command("/eldentrace clean all", false);
            fixture.tick(5);
            assertTrue(refused.get(0).startsWith("Unknown or incomplete command"), refused.toString());
            assertEquals(1, traces(fixture).size());

            List<String> replies = fixture.command("/eldentrace clean all", true);
            // A second clean while the first is still running is answered as busy at once.
            List<String> second = fixture.command("/eldentrace clean all", true);
            assertEquals(List.of("Elden Trace is busy. Try again shortly."), second);
            // Viewers get an empty reset batch right away, before the files are deleted.
            assertEquals(List.of(new TraceWire.Markers(true, List.of(), List.of())),
                    fixture.transport.take(viewer, TraceWire.Markers.class));
            // The replies arrive over later ticks, so the test waits for both lines.
            fixture.tickUntil("the cleanup", () -> replies.size() == 2);
            assertEquals(List.of("Deleting all death traces in this world...",
                    "Deleted all death traces. Trace files removed: 1."), replies);
            assertEquals(0, traces(fixture).size());
        }
    }

    @Test
    void teleportRestartsTheRecordingButRidingAHorseDoesNot() throws IOException {
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            ServerPlayer player = ready(fixture, "Ann");
            fixture.tick(10);
            // The teleport restarts the recording, so the first frame is at 20.5.
            player.teleportTo(20.5D, 0.0D, 0.5D);
            fixture.tick(10);
            die(fixture, player);
            assertEquals(20.5D, awaitTraces(fixture, 1).get(0).frames().get(0).x());

            ServerPlayer rider = fixture.server.getPlayerList().respawn(player);
            Horse horse = fixture.spawn(EntityTypes.HORSE, rider.level(), 3.5D, 0.0D, 0.5D);
            fixture.tick(10);
            rider.startRiding(horse);
            fixture.tick(10);
            rider.stopRiding();
            fixture.tick(10);
            die(fixture, rider);
            fixture.tickUntil("the second trace", () -> traces(fixture).size() == 2);
            // The other trace is picked out by a first frame that is not at 20.5.
            TraceSnapshot ridden = traces(fixture).stream().filter(trace -> trace.frames().get(0).x() != 20.5D).findFirst().orElseThrow();
            // Riding did not restart the recording: the trace still begins at spawn, before the
            // ride.
            assertEquals(0.5D, ridden.frames().get(0).x());
            assertTrue(ridden.frames().stream().anyMatch(frame -> frame.has(TraceFrame.RIDING)));
            // The last frame's height equals the top of the horse's box, the height the test
            // expects the player to have after dismounting.
            assertEquals(horse.getBoundingBox().maxY, last(ridden).y());
        }
    }

    @Test
    void stopFinishesAQueuedSave() {
        // No try-with-resources here, so that stop is the call under test.
        ServerFixture fixture = new ServerFixture(directory).start();
        ServerPlayer player = ready(fixture, "Ann");
        die(fixture, player);
        // Three ticks are too few for the test to wait on the file, so the trace on disk
        // afterwards comes from stop finishing the queued save.
        fixture.tick(3);
        fixture.stop();
        assertEquals(1, traces(fixture).size());
    }

    /** Joins a player and waits until the runtime's storage is open, which the first marker sync shows. */
    private static ServerPlayer ready(ServerFixture fixture, String name) {
        ServerPlayer player = fixture.join(name);
        fixture.tickUntil("the first sync", () -> !fixture.transport.take(player, TraceWire.Markers.class).isEmpty());
        return player;
    }

    private static void die(ServerFixture fixture, ServerPlayer player) {
        // A source with no entities; 100 damage is enough to kill.
        player.hurtServer(player.level(), new DamageSource(null, null), 100.0F);
    }

    /** The marker of a player killed at the spawn by a zombie, which is then removed, once the runtime holds it. */
    private static TraceMarker deathAtSpawn(ServerFixture fixture) {
        ServerPlayer victim = ready(fixture, "Victim");
        victim.setHealth(3.0F);
        Zombie zombie = fixture.spawn(EntityTypes.ZOMBIE, victim.level(), 1.5D, 0.0D, 0.5D);
        fixture.tickUntil("the death", () -> !victim.isAlive());
        zombie.discard();
        TraceMarker marker = awaitTraces(fixture, 1).get(0).marker();
        // The trace file is on disk before the runtime's marker list holds the marker, so the test
        // waits for the list as well.
        fixture.tickUntil("the marker in the index", () -> EldenTraceRuntime.instance(fixture.server).markerSnapshot().contains(marker));
        return marker;
    }

    private static List<TraceWire.Error> failures(ServerFixture fixture, ServerPlayer player, TraceWire.Request request, int ticks) {
        // Ticks first, then sends the request if there is one, and returns the error of each
        // Failure captured for the player.
        fixture.tick(ticks);
        if (request != null) fixture.receive(player, request);
        return fixture.transport.take(player, TraceWire.Failure.class).stream().map(TraceWire.Failure::error).toList();
    }

    private static List<TraceSnapshot> awaitTraces(ServerFixture fixture, int count) {
        fixture.tickUntil(count + " traces", () -> traces(fixture).size() == count);
        return traces(fixture);
    }

    private static List<TraceSnapshot> traces(ServerFixture fixture) {
        try (Stream<Path> files = Files.list(fixture.traces())) {
            // Only files ending in ".trace" count, and each one is decoded in full.
            return files.filter(file -> file.toString().endsWith(".trace")).map(file -> {
                try {
                    return TraceCodec.decode(Files.readAllBytes(file));
                } catch (IOException exception) {
                    // The lambda cannot throw IOException, so a decoding error becomes an
                    // AssertionError.
                    throw new AssertionError(exception);
                }
            }).toList();
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    private static TraceFrame last(TraceSnapshot trace) {
        return trace.frames().get(trace.frames().size() - 1);
    }
}

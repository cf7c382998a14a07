/*
 * Tests TraceClient from the outside. Server messages go in as encoded TraceWire bytes through
 * ClientPacketReceiver, outgoing bytes are captured in sent, and results are read from rendered
 * frames and the HUD overlay. Each test starts from the fresh level, player and cleared overlay
 * that join sets up.
 */
package net.beldavel.eldentrace.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceWire;
import net.beldavel.eldentrace.network.ClientPacketReceiver;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TraceClientTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Outgoing messages in send order; press decodes only the last one.
     */
    final List<byte[]> sent = new CopyOnWriteArrayList<>();
    LocalPlayer player;

    @BeforeEach
    void join() {
        var level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer",
                new PropertyMap(ArrayListMultimap.create())));
        MC.setLevel(level, player, new ClientPacketListener());
        TraceClient.configure(sent::add);
        TraceClient.tick();
        MC.gui.hud.setOverlayMessage(null, false);
    }

    /**
     * Markers sit at y 3 in the overworld with random trace and owner ids, so two markers never
     * share a trace id.
     */
    static TraceMarker marker(String owner, double x, double z) {
        return new TraceMarker(UUID.randomUUID(), UUID.randomUUID(), owner, "minecraft:overworld", x, 3D, z, 0L);
    }

    static void receive(TraceWire.Message message) throws IOException {
        ClientPacketReceiver.receive(TraceWire.encode(message));
    }

    static void add(TraceMarker... markers) throws IOException {
        // A Markers message with a false flag and the markers in its first list.
        // framesDrawEveryMarkerUntilReset contrasts it with a true flag and empty lists, which
        // clears everything drawn.
        receive(new TraceWire.Markers(false, List.of(markers), List.of()));
    }

    /** Stands the player with its eyes just below the marker, the given blocks south of it, looking north turned by turn degrees. */
    void aim(TraceMarker marker, double distance, float turn) {
        // The eyes, 1.62 above the feet, end 0.1 below the marker. For a marker at y 3 the feet
        // stand at 1.28 and the eyes at 2.9, and yaw 180 faces the marker north of the player.
        player.setPos(marker.x(), marker.y() - 0.1D - 1.62D, marker.z() + distance);
        player.setYRot(180F + turn);
        player.setXRot(0F);
    }

    static void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) TraceClient.tick();
    }

    /** The vertices of the type drawn within half a block of the marker. */
    long near(Map<RenderType, List<MultiBufferSource.Vertex>> frame, RenderType type, TraceMarker marker) {
        // Vertices come out relative to the eye, so each axis compares a vertex with the marker's
        // offset from the eye, within half a block.
        Vec3 eye = player.getEyePosition();
        return frame.getOrDefault(type, List.of()).stream()
                .filter(vertex -> Math.abs(vertex.x() - (marker.x() - eye.x)) < 0.5D
                        && Math.abs(vertex.y() - (marker.y() - eye.y)) < 0.5D
                        && Math.abs(vertex.z() - (marker.z() - eye.z)) < 0.5D)
                .count();
    }

    /**
     * Presses G, ticks once so the key is handled, and decodes the last bytes sent as a Request; a
     * cast error means the last message was something else.
     */
    TraceWire.Request press() throws IOException {
        MC.pressKey(InputConstants.KEY_G);
        TraceClient.tick();
        return (TraceWire.Request) TraceWire.decode(sent.get(sent.size() - 1));
    }

    /**
     * Unlike overlay in the example, this returns null when nothing is set.
     */
    static String overlay() {
        var message = MC.gui.hud.overlayMessage();
        return message == null ? null : message.toString();
    }

    @Test
    void framesDrawEveryMarkerUntilReset() throws IOException {
        var first = marker("Alice", 2.5D, 0.5D);
        var second = marker("Bob", -3.5D, 4.5D);
        add(first, second);
        var frame = MC.renderFrame(0F);
        long atFirst = near(frame, BiomassRenderTypes.SOLID, first);
        long atSecond = near(frame, BiomassRenderTypes.SOLID, second);
        assertTrue(atFirst > 0 && atSecond > 0);
        assertEquals(atFirst + atSecond, frame.get(BiomassRenderTypes.SOLID).size());

        // A true flag with empty lists drops both markers, so the next frame has no SOLID entry at
        // all.
        receive(new TraceWire.Markers(true, List.of(), List.of()));
        assertNull(MC.renderFrame(0F).get(BiomassRenderTypes.SOLID));
    }

    @Test
    void aimingAtAMarkerWithinReachShowsTheHint() throws IOException {
        var marker = marker("Alice", 0.5D, 0.5D);
        add(marker);
        aim(marker, 3D, 0F);
        tick(5);
        assertTrue(overlay().startsWith("eldentrace.view_hint"));
        assertTrue(overlay().contains("key.keyboard.g") && overlay().contains("Alice"));

        // Two misses: 3 blocks away but turned 30 degrees, then straight on but 6 blocks away;
        // each leaves the overlay empty.
        for (double[] place : new double[][] {{3D, 30D}, {6D, 0D}}) {
            MC.gui.hud.setOverlayMessage(null, false);
            aim(marker, place[0], (float) place[1]);
            tick(5);
            assertNull(overlay());
        }
    }

    @Test
    void failuresShowTheirError() throws Exception {
        var gone = marker("Alice", 0.5D, 0.5D);
        var broken = marker("Bob", 0.5D, 0.5D);
        add(gone);
        aim(gone, 3D, 0F);
        var request = press();
        assertEquals(gone.traceId(), request.traceId());
        receive(new TraceWire.Failure(gone.traceId(), request.requestId(), TraceWire.Error.UNAVAILABLE));
        assertTrue(overlay().startsWith("eldentrace.error.unavailable"));

        // The unavailable marker is dropped, so the next press selects the other one.
        add(broken);
        request = press();
        assertEquals(broken.traceId(), request.traceId());
        // A single chunk, index 0 of 1, carrying eight zero bytes with total length 8; the
        // assertion below expects it to fail to load.
        receive(new TraceWire.Chunk(broken.traceId(), request.requestId(), 0, 1, 8, new byte[8]));
        // The load error arrives through client tasks, so they are run every 10 ms for up to five
        // seconds while the overlay is empty.
        for (long end = System.nanoTime() + 5_000_000_000L; overlay().isEmpty() && System.nanoTime() < end; ) {
            Thread.sleep(10L);
            MC.runTasks();
        }
        assertTrue(overlay().startsWith("eldentrace.error.load_failed"));

        // The request is left unanswered while the player turns away, and the sleep lasts just
        // over 15 seconds before the tick that reports the timeout.
        press();
        aim(broken, 3D, 90F);
        Thread.sleep(15_050L);
        TraceClient.tick();
        assertTrue(overlay().startsWith("eldentrace.error.timeout"));
    }

    @Test
    void ghostsRedrawTexturedGeometryTintedAndFullBrightAndDropTheRest() {
        var source = MultiBufferSource.immediate(new ByteBufferBuilder(64));
        var texture = Identifier.withDefaultNamespace("textures/entity/zombie.png");
        for (boolean dying : new boolean[] {false, true}) {
            var ghost = new GhostBuffers(source::getBuffer, 0.5F, dying);
            ghost.getBuffer(RenderTypes.entityCutout(texture)).addVertex(1F, 2F, 3F)
                    .setColor(255, 255, 255, 200).setUv2(3, 4);
            ghost.getBuffer(BiomassRenderTypes.SOLID).addVertex(0F, 0F, 0F).setColor(255, 0, 0, 255);
            source.endBatch();
            assertEquals(List.of(RenderTypes.entityTranslucent(texture)), List.copyOf(source.drawn().keySet()));
            var vertex = source.drawn().get(RenderTypes.entityTranslucent(texture)).get(0);
            assertEquals(dying ? 0x64FF3F3F : 0x64B2E0FF, vertex.color());
            assertEquals(240 | 240 << 16, vertex.light());
        }
    }
}

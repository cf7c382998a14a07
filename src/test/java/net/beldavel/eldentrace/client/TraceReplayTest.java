/*
 * End-to-end test on a server fixture with a simulated client. A zombie kills Victim, a second
 * player Seer aims at the marker and presses G, and the test expects the fragments, Victim's ghost
 * skin and the zombie actor to be drawn. It then waits for the replay to end and checks it lasted
 * all its phases; pump is the shared loop that drives each wait.
 */
package net.beldavel.eldentrace.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.beldavel.eldentrace.core.TraceMarker;
import net.beldavel.eldentrace.core.TraceWire;
import net.beldavel.eldentrace.network.ClientPacketReceiver;
import net.beldavel.eldentrace.server.EldenTraceRuntime;
import net.beldavel.eldentrace.server.ServerFixture;
import net.beldavel.eldentrace.visual.ReplayTransition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceReplayTest {
    static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    Path directory;

    @Test
    void viewingTheMarkerOfAMobKillPlaysTheReplayToItsEnd() throws Exception {
        // try-with-resources closes the fixture even when an assertion fails.
        try (ServerFixture fixture = new ServerFixture(directory).start()) {
            ServerPlayer victim = fixture.join("Victim");
            fixture.tick(10);
            // Victim starts at 3 health, so fewer zombie hits are needed before the death.
            victim.setHealth(3.0F);
            Zombie zombie = fixture.spawn(EntityTypes.ZOMBIE, victim.level(), 1.5D, 0.0D, 0.5D);
            fixture.tickUntil("the death", () -> !victim.isAlive());
            zombie.discard();
            ServerPlayer viewer = fixture.join("Seer");
            viewer.setPos(0.5D, 0.0D, 3.5D);

            var level = new ClientLevel(Level.OVERWORLD);
            var player = new LocalPlayer(level, viewer.getGameProfile());
            player.setPos(0.5D, 0.0D, 3.5D);
            MC.setLevel(level, player, new ClientPacketListener());
            // Client bytes go straight to the server runtime as if sent by viewer; server replies
            // come back through fixture.transport inside pump.
            TraceClient.configure(bytes -> EldenTraceRuntime.receive(viewer, bytes));
            // A one-element holder that pump fills with the marker it sees added.
            TraceMarker[] marker = new TraceMarker[1];
            pump(fixture, viewer, "the marker", frame -> marker[0] != null, marker);
            // Looks at the marker's middle from the viewer's eyes.
            var eye = player.getEyePosition();
            // The offset from the eye to 0.1 below the marker, the same middle point aim uses in
            // TraceClientTest.
            double dx = marker[0].x() - eye.x;
            double dy = marker[0].y() - 0.1D - eye.y;
            double dz = marker[0].z() - eye.z;
            // With the marker due north (dx 0, dz -3), atan2(0, -3) gives 180 degrees. A marker
            // below the eye gives a negative dy and so a positive pitch, looking down.
            player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));

            // Expected render types: Victim's skin and the zombie texture, each in the translucent
            // entity type.
            RenderType ghost = RenderTypes.entityTranslucent(
                    MC.getSkinManager().createLookup(victim.getGameProfile(), true).get().texture());
            RenderType actor = RenderTypes.entityTranslucent(Identifier.withDefaultNamespace("textures/entity/zombie.png"));
            // The flags stay set across frames, since the three render types need not appear in
            // the same frame.
            boolean[] seen = new boolean[3];
            MC.pressKey(InputConstants.KEY_G);
            long pressed = System.nanoTime();
            pump(fixture, viewer, "the ghost and the fragments", frame -> {
                seen[0] |= frame.containsKey(BiomassRenderTypes.FRAGMENTS);
                seen[1] |= frame.containsKey(ghost);
                seen[2] |= frame.containsKey(actor);
                return seen[0] && seen[1] && seen[2];
            }, marker);
            // Once the replay ends the marker is no longer the selected one, so its hint is shown again.
            pump(fixture, viewer, "the end", frame -> String.valueOf(MC.gui.hud.overlayMessage()).startsWith("eldentrace.view_hint")
                    && !frame.containsKey(ghost) && !frame.containsKey(BiomassRenderTypes.FRAGMENTS), marker);
            // The total length of the five phases in ticks.
            int phases = ReplayTransition.MELT_TICKS + ReplayTransition.FORM_TICKS + ReplayTransition.DEATH_TICKS
                    + ReplayTransition.RETURN_TICKS + ReplayTransition.SETTLE_TICKS;
            // Elapsed nanoseconds divided by 50,000,000 gives 50 ms ticks, so 6 s counts as 120.
            assertTrue((System.nanoTime() - pressed) / 50_000_000L >= phases);
        }
    }

    interface FrameCheck {
        boolean done(Map<RenderType, List<MultiBufferSource.Vertex>> frame);
    }

    /** Runs server ticks, client ticks and frames, passing the viewer's messages to the client, until the check holds. */
    static void pump(ServerFixture fixture, ServerPlayer viewer, String what, FrameCheck check, TraceMarker[] marker)
            throws InterruptedException {
        // Each round within 30 s: one server tick, forward the viewer's messages, one client tick,
        // run tasks, render and check one frame, then sleep 5 ms.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            fixture.tick(1);
            for (var message : fixture.transport.take(viewer, TraceWire.Message.class)) {
                // Any Markers message with added entries overwrites the holder with its first
                // added marker.
                if (message instanceof TraceWire.Markers markers && !markers.added().isEmpty()) marker[0] = markers.added().get(0);
                try {
                    // Messages are encoded and passed through the receiver, so the client handles
                    // bytes rather than message objects; an IOException is rethrown unchecked.
                    ClientPacketReceiver.receive(TraceWire.encode(message));
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
            TraceClient.tick();
            MC.runTasks();
            if (check.done(MC.renderFrame(0F))) return;
            Thread.sleep(5L);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }
}

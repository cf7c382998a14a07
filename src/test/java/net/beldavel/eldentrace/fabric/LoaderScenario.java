package net.beldavel.eldentrace.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The path every loader test takes through its loader's entry points: the server starts, a
 * death's marker reaches the client over the loader's payloads, and the view key brings the trace
 * back and starts the replay.
 */
public abstract class LoaderScenario {
    /**
     * One client instance serves the whole scenario, and the loaders' client handlers act on it.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    @TempDir
    protected Path directory;

    /** Constructs and calls the loader's entry points with the game folder, as the loader does. */
    protected abstract void load(Path gameDir);

    protected abstract void started(MinecraftServer server);

    protected abstract void tick(MinecraftServer server);

    protected abstract void clientTick();

    protected abstract void stopping(MinecraftServer server);

    @Test
    public void deathMarkerReachesTheClientAndTheKeyStartsTheReplay() throws InterruptedException {
        // Entry points run first, so their listeners exist before the server starts.
        load(directory);
        MinecraftServer server = new MinecraftServer(directory.resolve("world"));
        // Each server tick also fires the loader's own tick event.
        server.addTickListener(() -> tick(server));
        started(server);
        assertTrue(Files.exists(directory.resolve("config").resolve("eldentrace.json")));

        ServerPlayer victim = server.joinPlayer("Victim");
        ServerPlayer viewer = server.joinPlayer("Viewer");
        // The client uses the viewer's connection, so payloads sent to the viewer reach this
        // client.
        ClientPacketListener connection = new ClientPacketListener(viewer.connection.getConnection());
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(level, viewer.getGameProfile());
        MC.setLevel(level, player, connection);
        // The viewer stands 3 blocks south of the spot of the death, looking at chest height above it.
        for (var moved : List.of(viewer, player)) {
            moved.setPos(0.5D, 0.0D, 3.5D);
            moved.setYRot(180F);
            moved.setXRot((float) Math.toDegrees(Math.atan2(1.62D - 0.9D, 3D)));
        }
        // Low health lets the zombie kill within a few hits.
        victim.setHealth(3.0F);
        Zombie zombie = EntityTypes.ZOMBIE.factory().create(EntityTypes.ZOMBIE, victim.level());
        zombie.setPos(1.5D, 0.0D, 0.5D);
        victim.level().addFreshEntity(zombie);
        until(server, "the death", () -> !victim.isAlive());
        zombie.discard();

        until(server, "the hint on the marker", () -> {
            Component hint = MC.gui.hud.overlayMessage();
            // The hint must match exactly, including the key name and the victim's name.
            return hint != null && hint.getString().equals("Press G to view the death of Victim");
        });
        MC.pressKey(InputConstants.KEY_G);
        // The replay's ghost is drawn through the entity renderers, in render types beside the markers'.
        until(server, "the replay", () -> MC.renderFrame(0F).keySet().stream()
                .anyMatch(type -> !type.toString().startsWith("eldentrace_")));
        stopping(server);
    }

    private void until(MinecraftServer server, String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 20 seconds. Each round ticks the server and client and runs queued client
        // tasks, with 2 ms between rounds.
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(2L)) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            server.tick();
            clientTick();
            MC.runTasks();
        }
    }
}

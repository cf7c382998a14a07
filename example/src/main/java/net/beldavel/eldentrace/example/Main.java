/*
 * Runs the mod end to end in one process. A Loader picked by the first argument builds the mod's
 * entry points against a game folder, then a server starts and two players are simulated on it.
 * Every wait goes through until, which repeats one tick runnable: a server tick, whose listener
 * fires the loader's server tick event, then the loader's client tick event, then the queued
 * client tasks. The steps must keep their order: load before the server exists, started before any
 * player joins, and stopping last before exit.
 */
package net.beldavel.eldentrace.example;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.beldavel.eldentrace.fabric.EldenTraceFabric;
import net.beldavel.eldentrace.fabric.EldenTraceFabricClient;
import net.beldavel.eldentrace.forge.EldenTraceForge;
import net.beldavel.eldentrace.neoforge.EldenTraceNeoForge;
import net.beldavel.eldentrace.neoforge.EldenTraceNeoForgeClient;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Drives Elden Trace as the game does under one loader (argument fabric, forge or neoforge): loads
 * the mod through that loader's entry points, starts a server in a game folder (second argument,
 * else beside this jar), lets a zombie kill one player, walks the other to the marker, replays the
 * death on the client, cleans all traces and stops. It runs with the stand-in jar as java agent.
 */
public final class Main {
    /**
     * The one client instance, shared by the loader's client tick lambdas and every step of main;
     * the client world is attached to it with setLevel.
     */
    private static final Minecraft MC = Minecraft.getInstance();

    private Main() {
    }

    /** What the loader does: load the mod from a game folder, then fire its events for the game. */
    private record Loader(Consumer<Path> load, Consumer<MinecraftServer> started, Consumer<MinecraftServer> tick,
            Runnable clientTick, Consumer<MinecraftServer> stopping) {
    }

    /**
     * Maps the loader name to its event wiring. With no argument main passes an empty name, which
     * falls to default and throws the usage message before args[0] is read anywhere.
     */
    private static Loader loader(String name) {
        return switch (name) {
            // setGameDir runs first, so both Fabric initializers run with the game folder already
            // set.
            case "fabric" -> new Loader(dir -> {
                FabricLoader.getInstance().setGameDir(dir);
                new EldenTraceFabric().onInitialize();
                new EldenTraceFabricClient().onInitializeClient();
            }, server -> {
                // Commands go into the server's own dispatcher as an integrated server before
                // SERVER_STARTED fires, so the mod's commands exist when main later runs
                // /eldentrace clean all.
                CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                        server.overworld().registryAccess(), Commands.CommandSelection.INTEGRATED);
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            }, ServerTickEvents.END_SERVER_TICK.invoker()::onEndTick, () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC),
                    ServerLifecycleEvents.SERVER_STOPPING.invoker()::onServerStopping);
            // Paths and the CLIENT dist are set before the mod constructor runs. The key mapping
            // and reload listener events are posted after it, so any listeners it added receive
            // them.
            case "forge" -> new Loader(dir -> {
                FMLPaths.loadAbsolutePaths(dir);
                // Forge's own Dist, fully qualified because the NeoForge Dist is the one imported.
                FMLEnvironment.dist = net.minecraftforge.api.distmarker.Dist.CLIENT;
                new EldenTraceForge();
                RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
                RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent());
            }, server -> {
                // Forge's command registration runs on the server's dispatcher before
                // ServerStartedEvent, matching the Fabric order.
                RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
                ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
            }, server -> TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server)),
                    () -> TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post()),
                    server -> ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server)));
            // NeoForge is built by a separate helper around the game bus NeoForge.EVENT_BUS.
            case "neoforge" -> neoforge(NeoForge.EVENT_BUS);
            default -> throw new IllegalArgumentException("Usage: Main fabric|forge|neoforge [game folder]");
        };
    }

    /**
     * Uses two buses. A fresh mod bus built on each load receives the construction-time
     * registration events, while the game bus passed in receives the command, lifecycle and tick
     * events.
     */
    private static Loader neoforge(IEventBus bus) {
        return new Loader(dir -> {
            net.neoforged.fml.loading.FMLPaths.loadAbsolutePaths(dir);
            IEventBus modBus = BusBuilder.builder().build();
            new EldenTraceNeoForge(modBus);
            Class<?> client = EldenTraceNeoForgeClient.class;
            // The client class is registered only when its EventBusSubscriber annotation lists
            // Dist.CLIENT. It goes on both buses, so its static listeners hear the mod bus events
            // below and the game bus tick events.
            if (Arrays.asList(client.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) {
                modBus.register(client);
                bus.register(client);
            }
            // Posted after the client class is registered, so its listeners see all three events:
            // payload handlers, key mappings and reload listeners, in that order.
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
            modBus.post(new AddClientReloadListenersEvent());
        }, server -> {
            bus.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(server.getCommands().getDispatcher()));
            bus.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(server));
        }, server -> bus.post(new ServerTickEvent.Post(server)), () -> bus.post(new ClientTickEvent.Post()),
            server -> bus.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server)));
    }

    public static void main(String[] args) throws Exception {
        Loader loader = loader(args.length == 0 ? "" : args[0]);
        // With no second argument the folder sits beside the jar or classes directory this class
        // was loaded from, named run- plus the loader, for example run-fabric.
        Path dir = args.length > 1 ? Path.of(args[1])
                : Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("run-" + args[0]);
        loader.load().accept(dir);
        System.out.println("Loaded Elden Trace through the " + args[0] + " entry points");
        // The world lives in dir/world, and count later looks for traces in dir/world/eldentrace.
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        // Because of this listener, every server.tick() also fires the loader's server tick event.
        server.addTickListener(() -> loader.tick().accept(server));
        loader.started().accept(server);
        System.out.println("Server started, world in " + dir.resolve("world").toAbsolutePath());
        // Order of one simulated tick: the server first, then the client tick event, then client
        // tasks queued by either.
        Runnable tick = () -> {
            server.tick();
            loader.clientTick().run();
            MC.runTasks();
        };

        // Viewer has a client-side double: a LocalPlayer with the same game profile, whose packet
        // listener wraps Viewer's server connection.
        ServerPlayer victim = server.joinPlayer("Victim");
        ServerPlayer viewer = server.joinPlayer("Viewer");
        ClientPacketListener connection = new ClientPacketListener(viewer.connection.getConnection());
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer player = new LocalPlayer(level, viewer.getGameProfile());
        MC.setLevel(level, player, connection);
        ((ReloadableResourceManager) MC.getResourceManager()).reload();
        // Server and client positions are set independently, so both copies of Viewer are placed
        // together, here at x 12.5, ten blocks east of the zombie's spawn.
        viewer.setPos(12.5D, 0.0D, 3.5D);
        player.setPos(12.5D, 0.0D, 3.5D);
        System.out.println("Victim and Viewer joined; Viewer plays on the client");

        // The zombie is created through the entity type's factory in Victim's level and added as a
        // fresh entity.
        Zombie zombie = EntityTypes.ZOMBIE.factory().create(EntityTypes.ZOMBIE, victim.level());
        zombie.setPos(2.5D, 0.0D, 0.5D);
        victim.level().addFreshEntity(zombie);
        // A 1 ms pause between ticks and the 60-second limit of until.
        until("the death", tick, () -> !victim.isAlive(), 1L);
        // Removed once Victim is dead, so it plays no further part while Viewer walks over.
        zombie.discard();
        System.out.printf("A zombie killed Victim at %.1f %.1f %.1f%n", victim.getX(), victim.getY(), victim.getZ());
        Path traces = dir.resolve("world").resolve("eldentrace");
        // Waits for at least one .trace file. count returns 0 while the eldentrace folder does not
        // exist yet, so polling simply continues.
        until("the trace", tick, () -> count(traces) > 0, 1L);
        System.out.println("Trace saved in " + traces.toAbsolutePath());

        // The viewer walks west along z + 3 to face the marker, which floats at chest height over
        // the spot of the death, and looks down at it.
        for (double x = 12.5D; x >= victim.getX(); x -= 0.25D) {
            // Both copies move in step. If Victim died at x 3.0, the loop places them 39 times,
            // from 12.5 down to 3.0 in steps of 0.25.
            for (var moved : List.of(viewer, player)) {
                moved.setPos(x, 0.0D, victim.getZ() + 3D);
                moved.setYRot(180F);
                // Eyes are 1.62 above the feet and the marker 0.9 above the ground, 3 blocks
                // ahead. So atan2(0.72, 3) is about 13.5 degrees, and a positive X rotation tilts
                // the view down.
                moved.setXRot((float) Math.toDegrees(Math.atan2(1.62D - 0.9D, 3D)));
            }
            tick.run();
        }
        // overlay gives an empty string when no message is set, so startsWith is safe to call on
        // every poll.
        until("the hint", tick, () -> overlay().startsWith("Press G"), 1L);
        System.out.println("Viewer aims at the marker, the hint shows: " + overlay());

        // The ghost is drawn through the entity renderers, in render types other than the markers'.
        MC.pressKey(InputConstants.KEY_G);
        // Start time for both elapsed times printed below.
        long pressed = System.nanoTime();
        // A one-element array so the lambdas can count. The pre-increment is always above zero, so
        // the first clause only counts a frame before renderFrame is checked.
        int[] frames = {0};
        // Polls every 10 ms. The ghost is seen once a frame draws any render type whose name does
        // not start with eldentrace_.
        until("the replay", tick, () -> ++frames[0] > 0
                && MC.renderFrame(0F).keySet().stream().anyMatch(type -> !type.toString().startsWith("eldentrace_")), 10L);
        System.out.printf("Pressed G: the trace came back and the ghost appears after %.1f s%n", (System.nanoTime() - pressed) / 1e9);
        // The replay counts as ended once a frame draws exactly one render type again.
        until("the replay's end", tick, () -> ++frames[0] > 0 && MC.renderFrame(0F).size() == 1, 10L);
        System.out.printf("The replay ended after %.1f s and %d frames%n", (System.nanoTime() - pressed) / 1e9, frames[0]);

        // Collects the text of every reply the command source receives.
        List<String> replies = new CopyOnWriteArrayList<>();
        // Runs the clean command as source "Admin" with gamemaster permission, with replies routed
        // to the list above.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, "Admin", PermissionSet.GAMEMASTER,
                (Component reply) -> replies.add(reply.getString())), "/eldentrace clean all");
        // The cleanup counts as finished after two replies.
        until("the cleanup", tick, () -> replies.size() >= 2, 1L);
        replies.forEach(reply -> System.out.println("/eldentrace clean all: " + reply));
        System.out.println("Traces left: " + count(traces));
        // Stopping is fired by hand because the loop never stops the server itself; System.exit
        // then ends the JVM even if other threads are still running.
        loader.stopping().accept(server);
        System.out.println("Server stopped");
        System.exit(0);
    }

    /**
     * Reads the HUD action-bar message as plain text, or an empty string when none is set.
     */
    private static String overlay() {
        Component message = MC.gui.hud.overlayMessage();
        return message == null ? "" : message.getString();
    }

    /**
     * Counts only entries ending in .trace. Any IOException, including a missing folder, yields 0
     * instead of failing, and the directory stream is closed by try-with-resources.
     */
    private static long count(Path traces) {
        try (var files = Files.list(traces)) {
            return files.filter(file -> file.toString().endsWith(".trace")).count();
        } catch (IOException exception) {
            return 0L;
        }
    }

    /** Ticks the server and the client until the condition holds, pausing between ticks. */
    private static void until(String what, Runnable tick, BooleanSupplier condition, long pause) throws InterruptedException {
        // The deadline is 60,000,000,000 ns, or 60 s. The condition is checked before each tick,
        // so a condition already true returns without ticking, and the sleep follows each tick.
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean(); Thread.sleep(pause)) {
            // The deadline is checked before each further tick, so a slow condition fails with the
            // name of what was awaited.
            if (System.nanoTime() > end) throw new IllegalStateException("Timed out waiting for " + what);
            tick.run();
        }
    }
}

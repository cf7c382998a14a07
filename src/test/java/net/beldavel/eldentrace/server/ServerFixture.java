package net.beldavel.eldentrace.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.beldavel.eldentrace.core.TraceWire;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * A stand-in server for tests: a flat world under root/world, the config folder root/config,
 * players, mobs, commands, and a transport that records what the mod sends to each player.
 */
public final class ServerFixture implements AutoCloseable {
    /**
     * This is wall-clock time, so a slow machine gets the same ten seconds, not more ticks.
     */
    private static final long TIMEOUT_MILLIS = 10_000L;

    public final Path root;
    public final Path config;
    public final MinecraftServer server;
    public final Transport transport = new Transport();
    private boolean started;

    public ServerFixture(Path root) {
        this.root = root;
        config = root.resolve("config");
        server = new MinecraftServer(root.resolve("world"));
    }

    /** The folder the runtime keeps traces in. */
    public Path traces() {
        // Traces live inside the world folder, not under config.
        return root.resolve("world").resolve("eldentrace");
    }

    /** Starts the runtime as the loaders do, ticking it after every server tick. */
    public ServerFixture start() {
        EldenTraceRuntime.start(server, config, transport);
        // start may run again after stop; the flag keeps a second listener from being added, which
        // would tick the runtime twice per server tick.
        if (!started) server.addTickListener(() -> EldenTraceRuntime.tick(server));
        started = true;
        return this;
    }

    public void stop() {
        EldenTraceRuntime.stop(server);
    }

    public ServerPlayer join(String name) {
        // A name already online returns that player, so a name never gets a second player.
        return server.getPlayerList().getPlayers().stream().filter(player -> player.getGameProfile().name().equals(name))
                .findFirst().orElseGet(() -> server.joinPlayer(name));
    }

    /** Makes an entity of the type and puts it into the level at the point. */
    public <T extends Entity> T spawn(EntityType<T> type, ServerLevel level, double x, double y, double z) {
        T entity = type.factory().create(type, level);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** Ticks until the condition holds, pausing a little between ticks so storage work can finish. */
    public void tickUntil(String what, BooleanSupplier condition) {
        // The deadline covers the whole wait, not each tick.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // The condition is checked before each tick, so one that already holds returns without
        // ticking.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            server.tick();
            try {
                // The short sleep gives storage work on other threads time to finish between
                // ticks.
                Thread.sleep(1L);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before the test is failed.
                Thread.currentThread().interrupt();
                throw new AssertionError(exception);
            }
        }
    }

    /** Runs a command line; the returned list keeps receiving the replies, also those sent later. */
    public List<String> command(String line, boolean gamemaster) {
        // A copy-on-write list lets a test read the replies while later ones are still being
        // added.
        List<String> replies = new CopyOnWriteArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, gamemaster ? "Admin" : "Guest",
                gamemaster ? PermissionSet.GAMEMASTER : PermissionSet.NONE, (Component reply) -> replies.add(reply.getString()));
        // Replies can arrive after this returns; they still go into the same list.
        server.getCommands().performPrefixedCommand(source, line);
        return replies;
    }

    /** Hands a message from the player's client to the runtime. */
    public void receive(ServerPlayer player, TraceWire.Message message) {
        try {
            // The message goes through the wire encoding, so the runtime gets the same bytes a
            // client would send.
            EldenTraceRuntime.receive(player, TraceWire.encode(message));
        } catch (IOException exception) {
            // An encoding failure surfaces as an unchecked error, so callers need no throws
            // clause.
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Records, per player, the decoded messages sent to it; players listed in withoutMod lack the mod. */
    public static final class Transport implements ServerTransport {
        public final Set<UUID> withoutMod = new HashSet<>();
        private final Map<UUID, List<TraceWire.Message>> sent = new HashMap<>();

        @Override
        public boolean supports(ServerPlayer player) {
            // Every player supports the mod unless its id is added to withoutMod.
            return !withoutMod.contains(player.getUUID());
        }

        @Override
        public void send(ServerPlayer player, byte[] payload) {
            try {
                // The payload is decoded as it is sent, so a payload that does not decode fails
                // the sending call.
                sent.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(TraceWire.decode(payload));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        /** The messages of the type sent to the player since the last take, removed from the record. */
        public <T extends TraceWire.Message> List<T> take(ServerPlayer player, Class<T> type) {
            // A player with no record gets an empty list, and nothing is stored for it.
            List<TraceWire.Message> all = sent.getOrDefault(player.getUUID(), new ArrayList<>());
            List<T> taken = all.stream().filter(type::isInstance).map(type::cast).toList();
            // Messages of other types stay recorded for a later take.
            all.removeAll(taken);
            return taken;
        }
    }
}

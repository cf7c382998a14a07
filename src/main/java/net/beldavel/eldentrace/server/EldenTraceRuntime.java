/*
 * Holds one trace server per running Minecraft server and forwards lifecycle, tick, damage, death,
 * reset and packet events to it. start builds the instance with data kept in the world's
 * eldentrace folder, and stop removes it and then closes it. Every forwarding call does nothing
 * when no instance is registered, so events before start or after stop are ignored.
 */
package net.beldavel.eldentrace.server;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.storage.LevelResource;

public final class EldenTraceRuntime {
    /**
     * An identity map, so servers are matched by reference rather than by equals.
     */
    private static final Map<MinecraftServer, EldenTraceServer> SERVERS = new IdentityHashMap<>();

    private EldenTraceRuntime() {
    }

    static EldenTraceServer instance(MinecraftServer server) {
        return SERVERS.get(server);
    }

    public static void start(MinecraftServer server, Path configDirectory, ServerTransport transport) {
        SERVERS.put(server, new EldenTraceServer(
                server, configDirectory, server.getWorldPath(LevelResource.ROOT).resolve("eldentrace"), transport));
    }

    public static void stop(MinecraftServer server) {
        // The entry is removed before close, so lookups made while it closes find nothing.
        EldenTraceServer runtime = SERVERS.remove(server);
        if (runtime != null) runtime.close();
    }

    public static void tick(MinecraftServer server) {
        EldenTraceServer runtime = SERVERS.get(server);
        if (runtime != null) runtime.tick();
    }

    public static void death(ServerPlayer player) {
        // Each player is resolved to its server through the level it is in.
        EldenTraceServer runtime = SERVERS.get(player.level().getServer());
        if (runtime != null) runtime.death(player);
    }

    public static void damage(ServerPlayer player, DamageSource source) {
        EldenTraceServer runtime = SERVERS.get(player.level().getServer());
        if (runtime != null) runtime.damage(player, source);
    }

    public static void reset(ServerPlayer player) {
        EldenTraceServer runtime = SERVERS.get(player.level().getServer());
        if (runtime != null) runtime.reset(player);
    }

    public static void receive(ServerPlayer player, byte[] data) {
        EldenTraceServer runtime = SERVERS.get(player.level().getServer());
        if (runtime != null) runtime.receive(player, data);
    }
}

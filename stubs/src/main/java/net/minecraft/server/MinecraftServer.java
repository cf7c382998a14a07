package net.minecraft.server;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's MinecraftServer: a world folder with a flat overworld and nether, the
 * players, the commands, and a tick driven by the host. The thread that calls tick is the server
 * thread; tasks handed to execute run there at the start of the next tick.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Runnable> tickListeners = new ArrayList<>();

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    /**
     * Always queues, even on the server thread; Minecraft runs such a task at once.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Listeners run at the end of every tick, after the world moved (the loaders' end-of-tick events). */
    public void addTickListener(Runnable listener) {
        tickListeners.add(listener);
    }

    /** Runs the queued tasks, ticks the entities of every level, then the tick listeners. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        levels.values().forEach(ServerLevel::tick);
        tickListeners.forEach(Runnable::run);
    }

    /**
     * Joins a player with an offline profile (and a skin texture property) at the overworld spawn,
     * 0.5 0 0.5, with its own connection.
     */
    public ServerPlayer joinPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        String texture = Base64.getEncoder().encodeToString(("{\"profileName\":\"" + name + "\",\"textures\":{}}").getBytes(StandardCharsets.UTF_8));
        PropertyMap properties = new PropertyMap(ImmutableMultimap.of("textures", new Property("textures", texture, null)));
        ServerPlayer player = new ServerPlayer(overworld(), new GameProfile(id, name, properties));
        new ServerGamePacketListenerImpl(new Connection(), player);
        player.setPos(0.5D, 0.0D, 0.5D);
        playerList.placeNewPlayer(player);
        return player;
    }
}

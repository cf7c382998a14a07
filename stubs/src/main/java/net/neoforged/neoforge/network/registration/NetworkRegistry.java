package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in for NeoForge's NetworkRegistry: the registered payload channels; a payload crosses as
 * the bytes of its codec and is handled on the receiving side's main thread.
 */
public final class NetworkRegistry {
    private static final Map<Identifier, Channel<?>> CHANNELS = new HashMap<>();

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel<>(codec, serverHandler, clientHandler)) != null) {
            throw new IllegalStateException("Already registered: " + type.id());
        }
    }

    /** Whether a client at the other end of the connection has the channel (in process it has every registered one). */
    public static boolean hasChannel(Connection connection, CustomPacketPayload.Type<?> type) {
        return connection.client != null && CHANNELS.containsKey(type.id());
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        if (!hasChannel(player.connection.getConnection(), payload.type())) throw new IllegalStateException("No channel " + payload.type().id());
        var mc = Minecraft.getInstance();
        var decoded = cross(payload, player.registryAccess());
        // The one local client handles the payload whatever player was named, unlike NeoForge,
        // which delivers it to that player's own connection.
        mc.execute(() -> handler(payload, false).handle(decoded, () -> mc.player));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        // The sender is always the local client's player, unlike NeoForge, where the context gives
        // the player of the connection the payload came on.
        var player = Minecraft.getInstance().getConnection().connection.listener.player;
        var decoded = cross(payload, player.registryAccess());
        player.level().getServer().execute(() -> handler(payload, true).handle(decoded, () -> player));
    }

    /** Encodes the payload with its channel's codec and decodes the bytes at the other end. */
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload cross(CustomPacketPayload payload, RegistryAccess registries) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) CHANNELS.get(payload.type().id()).codec();
        var buffer = Unpooled.buffer();
        codec.encode(new RegistryFriendlyByteBuf(buffer, registries), payload);
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(ByteBufUtil.getBytes(buffer)), registries));
    }

    @SuppressWarnings("unchecked")
    private static IPayloadHandler<CustomPacketPayload> handler(CustomPacketPayload payload, boolean toServer) {
        var channel = CHANNELS.get(payload.type().id());
        return (IPayloadHandler<CustomPacketPayload>) (toServer ? channel.serverHandler() : channel.clientHandler());
    }

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
    }
}

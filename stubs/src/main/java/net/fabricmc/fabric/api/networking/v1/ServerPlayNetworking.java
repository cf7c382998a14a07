package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers, and sending to a
 * player's in-process client as the bytes of the clientbound codec.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second receiver for the type replaces the first here, while Fabric keeps the first and
        // returns false.
        RECEIVERS.put(type.id(), handler);
    }

    /** Whether the player's client is there and receives the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.getConnection().client != null && ClientPlayNetworking.receives(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!canSend(player, payload.type())) throw new IllegalStateException("Cannot send " + payload.type().id());
        ClientPlayNetworking.deliver(payload.type().id(),
                PayloadTypeRegistry.clientboundPlay().encode(payload, player.registryAccess()));
    }

    /** Decodes bytes from the player's client and hands the payload to its receiver on the server thread. */
    @SuppressWarnings("unchecked")
    public static void deliver(ServerPlayer player, Identifier type, byte[] bytes) {
        var payload = PayloadTypeRegistry.serverboundPlay().decode(type, bytes, player.registryAccess());
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler != null) player.level().getServer().execute(() -> handler.receive(payload, new Context(player)));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}

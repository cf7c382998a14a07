package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and sending to the
 * server as the bytes of the serverbound codec.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // A second receiver for the type replaces the first here, while Fabric keeps the first and
        // returns false.
        RECEIVERS.put(type.id(), handler);
    }

    public static boolean receives(Identifier type) {
        return RECEIVERS.containsKey(type);
    }

    /** Sends to the server through the client's connection, to the player on its server end. */
    public static void send(CustomPacketPayload payload) {
        var mc = Minecraft.getInstance();
        var player = mc.getConnection().connection.listener.player;
        ServerPlayNetworking.deliver(player, payload.type().id(),
                PayloadTypeRegistry.serverboundPlay().encode(payload, mc.level.registryAccess()));
    }

    /** Decodes bytes from the server and hands the payload to its receiver on the game thread. */
    @SuppressWarnings("unchecked")
    public static void deliver(Identifier type, byte[] bytes) {
        var mc = Minecraft.getInstance();
        var payload = PayloadTypeRegistry.clientboundPlay().decode(type, bytes, mc.level.registryAccess());
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        mc.execute(() -> handler.receive(payload, new Context()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context() {
    }
}

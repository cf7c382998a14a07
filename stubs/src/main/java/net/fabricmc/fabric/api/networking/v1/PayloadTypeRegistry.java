package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction. */
public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    /**
     * Returns nothing here, while Fabric API's register returns the type paired with its codec.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec) != null) {
            throw new IllegalArgumentException("Already registered: " + type.id());
        }
    }

    /** The payload as the bytes that cross the connection, written by its type's codec. */
    public byte[] encode(CustomPacketPayload payload, RegistryAccess registries) {
        var codec = codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type: " + payload.type().id());
        ByteBuf buffer = Unpooled.buffer();
        codec.encode(new RegistryFriendlyByteBuf(buffer, registries), payload);
        return ByteBufUtil.getBytes(buffer);
    }

    /** Reads bytes that crossed the connection back into a payload of the type. */
    public CustomPacketPayload decode(Identifier type, byte[] bytes, RegistryAccess registries) {
        // A type with no registered codec fails here with a NullPointerException.
        return codecs.get(type).decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries));
    }
}

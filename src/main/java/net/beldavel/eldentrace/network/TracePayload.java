/*
 * Wraps trace bytes as a custom packet payload with a fixed type id. Its codec writes a
 * length-prefixed array and reads it back capped at the packet limit. The constructor rejects
 * oversized arrays and copies its input, and the accessor hands out a fresh copy each time.
 */
package net.beldavel.eldentrace.network;

import net.beldavel.eldentrace.core.Limits;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record TracePayload(byte[] data) implements CustomPacketPayload {
    public static final Type<TracePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("eldentrace", "data"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TracePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeByteArray(payload.data),
            buffer -> new TracePayload(buffer.readByteArray(Limits.MAX_PACKET_BYTES))
    );

    public TracePayload {
        if (data.length > Limits.MAX_PACKET_BYTES) throw new IllegalArgumentException("Packet too large");
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    @Override
    public Type<TracePayload> type() {
        return TYPE;
    }
}

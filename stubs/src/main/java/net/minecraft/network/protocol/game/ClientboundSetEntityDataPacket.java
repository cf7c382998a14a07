package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.SynchedEntityData;

/** Stand-in for Minecraft's ClientboundSetEntityDataPacket: entity id, then the values, ended by 255. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetEntityDataPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.id);
                packet.packedItems.forEach(value -> value.write(buffer));
                buffer.writeByte(255);
            },
            buffer -> {
                int id = buffer.readVarInt();
                List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
                for (int slot = buffer.readUnsignedByte(); slot != 255; slot = buffer.readUnsignedByte()) {
                    values.add(SynchedEntityData.DataValue.read(buffer, slot));
                }
                return new ClientboundSetEntityDataPacket(id, values);
            });
}

package net.minecraft.network.syncher;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's EntityDataSerializers: the serializers, numbered by their place in the list. */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>(StreamCodec.of(
            (buffer, value) -> buffer.writeByte(value), buffer -> (byte) buffer.readUnsignedByte()));
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>(StreamCodec.of(
            RegistryFriendlyByteBuf::writeFloat, RegistryFriendlyByteBuf::readFloat));
    public static final EntityDataSerializer<Pose> POSE = new EntityDataSerializer<>(StreamCodec.of(
            (buffer, value) -> buffer.writeVarInt(value.ordinal()), buffer -> Pose.values()[buffer.readVarInt()]));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>(ItemStack.STREAM_CODEC);
    /**
     * Ids are places in this four-entry list, so FLOAT is 1, whereas the game registers many more
     * serializers and numbers them differently.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = List.of(BYTE, FLOAT, POSE, ITEM_STACK);

    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }

    public static EntityDataSerializer<?> getSerializer(int id) {
        return SERIALIZERS.get(id);
    }
}

package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Stand-in for Minecraft's EntityDataSerializer: how one type of synched value goes over the wire. */
public record EntityDataSerializer<T>(StreamCodec<RegistryFriendlyByteBuf, T> codec) {
}

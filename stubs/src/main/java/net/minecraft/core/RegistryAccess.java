package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's RegistryAccess: the registries a world sees (the built-in ones here). */
public final class RegistryAccess {
    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
        return new RegistryOps<>(ops);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
        return (Registry<T>) BuiltInRegistries.REGISTRIES.stream().filter(registry -> registry.key().equals(key))
                .findFirst().orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}

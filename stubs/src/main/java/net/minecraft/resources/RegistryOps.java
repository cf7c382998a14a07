package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

/** Stand-in for Minecraft's RegistryOps: a format that codecs may use together with the registries. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    /**
     * Unlike the game's RegistryOps, this carries no registry lookup, only the wrapped format.
     */
    public RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public T get(T map, String key) {
        return delegate.get(map, key);
    }

    @Override
    public String getStringValue(T value) {
        return delegate.getStringValue(value);
    }

    @Override
    public int getIntValue(T value) {
        return delegate.getIntValue(value);
    }
}

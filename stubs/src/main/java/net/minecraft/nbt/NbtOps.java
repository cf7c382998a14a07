package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

/** Stand-in for Minecraft's NbtOps: codecs over NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public Tag get(Tag map, String key) {
        // Where Minecraft's NbtOps returns an error result for a missing key, a non-compound or a
        // wrong value type, this stub gives null or throws.
        return map instanceof CompoundTag compound ? compound.get(key) : null;
    }

    @Override
    public String getStringValue(Tag value) {
        if (value instanceof StringTag string) return string.value();
        throw new IllegalArgumentException("Not a string: " + value);
    }

    @Override
    public int getIntValue(Tag value) {
        if (value instanceof IntTag number) return number.value();
        throw new IllegalArgumentException("Not a number: " + value);
    }
}

package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's IntTag. */
public record IntTag(int value) implements Tag {
    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }
}

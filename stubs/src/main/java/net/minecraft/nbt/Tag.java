package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's NBT Tag: a value of the named binary tag format. */
public interface Tag {
    byte getId();

    void write(DataOutput out) throws IOException;
}

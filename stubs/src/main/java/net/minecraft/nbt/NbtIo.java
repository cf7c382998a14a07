package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft's NbtIo: a tag as its type byte and payload. */
public final class NbtIo {
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    /** Reads a tag written by writeAnyTag; a zero type byte (an end tag) gives null. */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        // Minecraft returns its end tag object here for a zero type byte, where this stub returns
        // null.
        return read(in.readByte(), in, accounter);
    }

    private static Tag read(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        accountBytes(accounter, 8);
        // Only end, int, string and compound types are known to this stub; Minecraft also reads
        // its other tag types, such as lists, longs and arrays, which this stub rejects as
        // unknown.
        switch (type) {
            case 0:
                return null;
            case 3:
                return new IntTag(in.readInt());
            case 8:
                String value = in.readUTF();
                accountBytes(accounter, 2L * value.length());
                return new StringTag(value);
            case 10:
                CompoundTag compound = new CompoundTag();
                for (byte entry = in.readByte(); entry != 0; entry = in.readByte()) {
                    String key = in.readUTF();
                    accountBytes(accounter, 2L * key.length());
                    compound.put(key, read(entry, in, accounter));
                }
                return compound;
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) throws IOException {
        try {
            accounter.accountBytes(bytes);
        } catch (IllegalStateException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
    }
}

package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Stand-in for Minecraft's FriendlyByteBuf: a Netty buffer with the game's var-ints, byte arrays and NBT. */
public class FriendlyByteBuf {
    private static final long NBT_QUOTA = 2_097_152L;
    /**
     * Minecraft's FriendlyByteBuf is itself a ByteBuf that wraps another buffer; this stub only
     * holds one and forwards the few reads and writes below.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        source.writeBytes(data);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            // Minecraft throws Netty's DecoderException here, as it also does for a non-compound
            // tag in readNbt; this stub throws IllegalStateException in both places.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] data = new byte[length];
        source.readBytes(data);
        return data;
    }

    /** A null tag is written as an end tag. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            if (tag == null) source.writeByte(0);
            else NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return this;
    }

    /** Null for an end tag; any tag but a compound fails. */
    public CompoundTag readNbt() {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(source), NbtAccounter.create(NBT_QUOTA));
            if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
            throw new IllegalStateException("Not a compound tag: " + tag);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        source.readBytes(target);
        return this;
    }

    public boolean release() {
        return source.release();
    }
}

/*
 * Immutable holder for one entity's raw metadata bytes, copied on the way in and out, compared by
 * content so the codec can store each distinct value once.
 */
package net.beldavel.eldentrace.core;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class EntityVisual {
    private final byte[] data;
    private int hash;

    public EntityVisual(byte[] data) {
        if (data.length > Limits.MAX_ENTITY_DATA_BYTES) {
            throw new IllegalArgumentException("Entity metadata too large");
        }
        this.data = data.clone();
    }

    public byte[] data() {
        return data.clone();
    }

    void writeTo(DataOutput out) throws IOException {
        Binary.bytes(out, data);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof EntityVisual visual && Arrays.equals(data, visual.data);
    }

    /**
     * The hash is computed lazily and cached; zero means not yet computed, so data whose hash is
     * zero is simply rehashed on each call.
     */
    @Override public int hashCode() {
        int value = hash;
        if (value == 0) {
            value = Arrays.hashCode(data);
            hash = value;
        }
        return value;
    }
}

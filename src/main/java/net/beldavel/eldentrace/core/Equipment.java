/*
 * Immutable set of exactly six item byte arrays, copied on construction and on read, with
 * content-based equality so the codec can share one identical loadout between many frames.
 */
package net.beldavel.eldentrace.core;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class Equipment {
    public static final Equipment EMPTY = new Equipment(new byte[6][]);

    private final byte[][] items;
    private final int hash;

    public Equipment(byte[][] items) {
        if (items.length != 6) {
            throw new IllegalArgumentException("Six equipment slots required");
        }
        this.items = new byte[6][];
        for (int i = 0; i < 6; i++) {
            // Null slots become empty arrays, so EMPTY, built from six nulls, holds six
            // zero-length items.
            byte[] item = items[i] == null ? new byte[0] : items[i];
            // The decoder reads each slot with the same limit.
            if (item.length > Limits.MAX_ITEM_BYTES) {
                throw new IllegalArgumentException("Equipment too large");
            }
            this.items[i] = item.clone();
        }
        hash = Arrays.deepHashCode(this.items);
    }

    public byte[] item(int slot) {
        return items[slot].clone();
    }

    void writeTo(DataOutput out) throws IOException {
        for (byte[] item : items) {
            Binary.bytes(out, item);
        }
    }

    /**
     * Comparing the cached hashes first rejects most unequal values before the deep array
     * comparison runs.
     */
    @Override public boolean equals(Object other) {
        return this == other || other instanceof Equipment equipment
                && hash == equipment.hash && Arrays.deepEquals(items, equipment.items);
    }

    @Override public int hashCode() {
        return hash;
    }
}

/*
 * Turns the six recorded equipment entries of one frame into item stacks, in the slot order head,
 * chest, legs, feet, main hand, off hand. Each entry is read as NBT and parsed with the item
 * codec, using the registries of the owning entity.
 */
package net.beldavel.eldentrace.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.Equipment;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Decodes recorded equipment NBT into item stacks. Empty or unreadable slots stay empty, so one bad
 * item does not affect the others.
 */
final class ReplayEquipment {
    private ReplayEquipment() {
    }

    static ItemStack[] decode(Entity owner, Equipment data) {
        // Every slot starts as ItemStack.EMPTY, so empty or unreadable entries need no extra
        // handling.
        var slots = new ItemStack[6];
        Arrays.fill(slots, ItemStack.EMPTY);
        for (int index = 0; index < slots.length; ++index) {
            var encoded = data.item(index);
            if (encoded.length == 0) continue;
            try (var input = new DataInputStream(new ByteArrayInputStream(encoded))) {
                // The accounter caps each tag at 128 × 1024 = 131072 bytes, so an oversized entry
                // fails and that slot stays empty.
                Tag tag = NbtIo.readAnyTag(input, NbtAccounter.create(128 * 1024));
                // A codec error gives an empty result, and orElse turns it into an empty stack
                // instead of throwing.
                slots[index] = ItemStack.CODEC.parse(owner.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
                        .result().orElse(ItemStack.EMPTY);
            } catch (Exception exception) {
                // A read failure is logged only at debug level, and the loop moves on to the next
                // slot.
                EldenTrace.LOGGER.debug("Unsupported visual equipment for replay {}", owner.getUUID(), exception);
            }
        }
        return slots;
    }
}

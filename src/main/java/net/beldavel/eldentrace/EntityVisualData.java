/*
 * Turns an entity's synced metadata, plus a falling block's block state, into bytes and writes
 * such bytes back onto an entity. capture encodes an NBT block-state slot followed by a
 * set-entity-data packet body, and apply must read them in that same order. Each method releases
 * its buffer in a finally block, so a throw while encoding or decoding leaves no buffer held.
 */
package net.beldavel.eldentrace;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;

import net.beldavel.eldentrace.core.EntityVisual;
import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.mixin.FallingBlockAccessor;
import net.beldavel.eldentrace.mixin.SynchedEntityDataAccessor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;

public final class EntityVisualData {
    private EntityVisualData() {}

    public static EntityVisual capture(final Entity entity) {
        final var retained = new ArrayList<SynchedEntityData.DataValue<?>>();
        for (final var item : ((SynchedEntityDataAccessor) entity.getEntityData()).eldentrace$items()) {
            // Slots in the accessor's item array can be null; they are skipped rather than
            // encoded.
            if (item == null)
                continue;

            var value = item.value();
            // Item stacks are reduced to a single item without nested contents.
            if (value.serializer() == EntityDataSerializers.ITEM_STACK && value.value() instanceof ItemStack original) {
                // The stack is copied before it is changed, so the entity's own stack is
                // untouched. The count becomes 1, and container and bundle contents are dropped.
                final var sanitized = original.copyWithCount(1);
                sanitized.remove(DataComponents.CONTAINER);
                sanitized.remove(DataComponents.BUNDLE_CONTENTS);
                value = new SynchedEntityData.DataValue<>(value.id(), EntityDataSerializers.ITEM_STACK, sanitized);
            }
            retained.add(value);
        }

        // The buffer starts at 256 bytes and may grow only to Limits.MAX_ENTITY_DATA_BYTES, so
        // larger metadata makes the write throw.
        final var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(256, Limits.MAX_ENTITY_DATA_BYTES), entity.registryAccess());
        try {
            // Entities that are not falling blocks get a null tag, so every encoding starts with
            // the NBT slot that apply reads first.
            buffer.writeNbt(entity instanceof FallingBlockEntity block
                ? NbtUtils.writeBlockState(block.getBlockState())
                : null);
            // The entity id is written as 0, because apply uses only the packed items.
            ClientboundSetEntityDataPacket.STREAM_CODEC.encode(buffer, new ClientboundSetEntityDataPacket(0, retained));
            final var data = new byte[buffer.readableBytes()];
            buffer.readBytes(data);
            return new EntityVisual(data);
        } finally {
            buffer.release();
        }
    }

    public static void apply(final Entity entity, final EntityVisual visual) {
        final var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(visual.data()), entity.registryAccess());
        try {
            final var blockState = buffer.readNbt();
            if (entity instanceof FallingBlockEntity && blockState != null)
                ((FallingBlockAccessor) entity).eldentrace$blockState(NbtUtils.readBlockState(
                    entity.registryAccess().lookupOrThrow(Registries.BLOCK),
                    blockState));

            final var packet = ClientboundSetEntityDataPacket.STREAM_CODEC.decode(buffer);
            // Leftover bytes mean the data was not exactly one NBT slot plus one packet body, so
            // it is rejected before the metadata values are assigned.
            if (buffer.isReadable())
                throw new IllegalArgumentException("Trailing entity metadata");
            entity.getEntityData().assignValues(packet.packedItems());
        } finally {
            buffer.release();
        }
    }
}

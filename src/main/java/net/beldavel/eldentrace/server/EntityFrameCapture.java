/*
 * Builds a TraceFrame from one entity's live state on each call to frame with the current tick.
 * For living entities it first refreshes equipment, re-serializing only the slots that changed. It
 * then computes the state flags and updates a smoothed walk speed from the horizontal distance
 * moved since the last call. Last, it stores the position and tick for the next call. Entities
 * that are not living reuse their yaw for body and head rotation and report zero swing, zero use
 * time and the initial empty equipment.
 */
package net.beldavel.eldentrace.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import net.beldavel.eldentrace.EldenTrace;
import net.beldavel.eldentrace.core.Binary;
import net.beldavel.eldentrace.core.Equipment;
import net.beldavel.eldentrace.core.Limits;
import net.beldavel.eldentrace.core.TraceFrame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class EntityFrameCapture {
    /**
     * This order fixes the index used by previous and visualItems, and so the order of the arrays
     * handed to Equipment.
     */
    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
        EquipmentSlot.MAINHAND,
        EquipmentSlot.OFFHAND
    };

    private final Entity entity;
    /**
     * Every slot starts as EMPTY, so an empty slot compared against it raises no change.
     */
    private final ItemStack[] previous = new ItemStack[SLOTS.length];
    /**
     * A null entry means the slot is empty or its item could not be serialized.
     */
    private final byte[][] visualItems = new byte[SLOTS.length][];
    private Equipment equipment = Equipment.EMPTY;
    private double lastX;
    private double lastZ;
    /**
     * Long.MIN_VALUE means there is no earlier frame, so the first call sets a baseline and leaves
     * walkSpeed at zero.
     */
    private long lastTick = Long.MIN_VALUE;
    private float walkSpeed;

    EntityFrameCapture(Entity entity) {
        this.entity = entity;
        Arrays.fill(previous, ItemStack.EMPTY);
    }

    TraceFrame frame(long tick) {
        LivingEntity living = entity instanceof LivingEntity candidate ? candidate : null;
        if (living != null) captureEquipment(living);

        int flags = flags(living);
        // Skipped on the first call and when the tick does not advance, which avoids dividing by
        // zero or by a negative elapsed time.
        if (lastTick != Long.MIN_VALUE && tick > lastTick) {
            // Horizontal speed per tick scaled by 4 and capped at 1, then smoothed
            var target = (float) Math.min(
                1D,
                Math.hypot(entity.getX() - lastX, entity.getZ() - lastZ) * 4D / (tick - lastTick)
            );
            // Each call moves 40% of the way toward the target, so from 0 with a target of 1 it
            // reads 0.4, then 0.64, then 0.784. For the target itself, 0.1 blocks moved in one
            // tick gives 0.4, and 0.25 blocks or more hits the cap of 1.
            walkSpeed += (target - walkSpeed) * 0.4F;
        }
        lastX = entity.getX();
        lastZ = entity.getZ();
        lastTick = tick;

        return new TraceFrame(
            tick,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            entity.getYRot(),
            entity.getXRot(),
            living == null ? entity.getYRot() : living.yBodyRot,
            living == null ? entity.getYRot() : living.yHeadRot,
            entity.getPose().ordinal(),
            flags,
            living == null ? 0F : living.attackAnim,
            walkSpeed,
            living == null ? 0 : living.getUseItemRemainingTicks(),
            equipment
        );
    }

    private void captureEquipment(LivingEntity living) {
        boolean changed = false;
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack stack = living.getItemBySlot(SLOTS[i]);
            // The comparison ignores count, and the stored copy has count 1, so a stack that only
            // grows or shrinks is not serialized again.
            if (!ItemStack.isSameItemSameComponents(previous[i], stack)) {
                previous[i] = stack.copyWithCount(1);
                visualItems[i] = serializeItem(previous[i], SLOTS[i]);
                changed = true;
            }
        }
        // When nothing changed, the frame keeps the previous Equipment instance.
        if (changed) equipment = new Equipment(visualItems);
    }

    private byte[] serializeItem(ItemStack original, EquipmentSlot slot) {
        if (original.isEmpty()) return null;
        ItemStack stack = original.copy();
        // Container and bundle contents are removed from a copy, so the live stack is untouched
        // and its stored contents are not written.
        stack.remove(DataComponents.CONTAINER);
        stack.remove(DataComponents.BUNDLE_CONTENTS);
        try {
            var bytes = new ByteArrayOutputStream();
            // Writes pass through Binary.BoundedOutput with Limits.MAX_ITEM_BYTES. Any exception
            // from that stream or from encoding is logged with the slot and entity UUID, and the
            // slot then gets null.
            try (var out = new DataOutputStream(
                new Binary.BoundedOutput(bytes, Limits.MAX_ITEM_BYTES)
            )) {
                NbtIo.writeAnyTag(
                    ItemStack.CODEC.encodeStart(
                        entity.registryAccess().createSerializationContext(
                            NbtOps.INSTANCE
                        ),
                        stack
                    ).getOrThrow(),
                    out
                );
            }
            return bytes.toByteArray();
        } catch (Exception exception) {
            EldenTrace.LOGGER.warn(
                "Cannot capture visual equipment {} for {}",
                slot,
                entity.getUUID(),
                exception
            );
            return null;
        }
    }

    private int flags(LivingEntity living) {
        int flags = 0;
        if (entity.isCrouching()) {
            flags |= TraceFrame.CROUCHING;
        }
        if (entity.isSprinting()) {
            flags |= TraceFrame.SPRINTING;
        }
        if (entity.isSwimming()) {
            flags |= TraceFrame.SWIMMING;
        }
        if (entity.onGround()) {
            flags |= TraceFrame.ON_GROUND;
        }
        if (entity.isPassenger()) {
            flags |= TraceFrame.RIDING;
        }
        if (entity.isOnFire()) {
            flags |= TraceFrame.BURNING;
        }
        if (living != null) {
            if (living.isFallFlying()) {
                flags |= TraceFrame.FLYING;
            }
            if (living.isUsingItem()) {
                flags |= TraceFrame.USING_ITEM;
            }
            // The off-hand flag follows the hand in use while an item is being used, and otherwise
            // the last swinging arm.
            InteractionHand hand = living.isUsingItem()
                ? living.getUsedItemHand()
                : living.swingingArm;
            if (hand == InteractionHand.OFF_HAND) {
                flags |= TraceFrame.OFF_HAND;
            }
            if (living.getMainArm() == HumanoidArm.LEFT) {
                flags |= TraceFrame.LEFT_HANDED;
            }
            if (living.hurtTime > 0) {
                flags |= TraceFrame.HURT;
            }
        }
        return flags;
    }
}

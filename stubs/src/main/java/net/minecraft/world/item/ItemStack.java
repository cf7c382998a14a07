package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for Minecraft's ItemStack: an item, a count and components. The codec writes the item
 * id and the count.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Empty item stack");
            return DataResult.success(ops.createMap(Map.of("id", ops.createString(stack.item.toString()),
                    "count", ops.createInt(stack.count))));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(ops.getStringValue(ops.get(input, "id")))).orElse(null);
                if (item == null || item == Items.AIR) return DataResult.error("Unknown item in " + input);
                // Any count is accepted here, while Minecraft's codec allows only 1 to 99 and also
                // reads components.
                return DataResult.success(new ItemStack(item, ops.getIntValue(ops.get(input, "count"))));
            } catch (RuntimeException exception) {
                return DataResult.error(exception.getMessage());
            }
        }
    };
    /** An empty stack goes over the wire as an end tag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> buffer.writeNbt(stack.isEmpty() ? null
                    : CODEC.encodeStart(buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow()),
            buffer -> {
                CompoundTag tag = buffer.readNbt();
                return tag == null ? EMPTY
                        : CODEC.parse(buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
            });

    private final Item item;
    /**
     * Final here, while Minecraft's stacks change their count in place through grow, shrink and
     * setCount.
     */
    private final int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item, int count) {
        this(item, count, new HashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        return isEmpty() ? EMPTY : new ItemStack(item, newCount, new HashMap<>(components));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    /** Ticks the item takes to use; no stand-in item is used over time, like eating or drawing a bow. */
    public int getUseDuration(LivingEntity entity) {
        return 0;
    }
}

package net.minecraft.network.syncher;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Stand-in for Minecraft's SynchedEntityData: an entity's synched values, by slot. */
public class SynchedEntityData {
    private final DataItem<?>[] itemsById = new DataItem<?>[32];

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        itemsById[accessor.id()] = new DataItem<>(accessor, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) itemsById[accessor.id()]).value;
    }

    /**
     * Only stores the value, unlike the game's set, which on a change also marks the item dirty
     * and calls the entity's onSyncedDataUpdated.
     */
    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        ((DataItem<T>) itemsById[accessor.id()]).value = value;
    }

    /** Sets each value into its slot; a slot that is missing or of another serializer fails. */
    public void assignValues(List<DataValue<?>> values) {
        // The game's assignValues then hands the whole list to the entity's onSyncedDataUpdated;
        // nothing is called here.
        for (DataValue<?> value : values) assign(value);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        DataItem<?> item = value.id() < itemsById.length ? itemsById[value.id()] : null;
        if (item == null || item.accessor.serializer() != value.serializer()) {
            throw new IllegalStateException("Invalid entity data item " + value.id());
        }
        ((DataItem<T>) item).value = value.value();
    }

    public static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeByte(id);
            buffer.writeVarInt(EntityDataSerializers.getSerializedId(serializer));
            serializer.codec().encode(buffer, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buffer, int id) {
            return read(buffer, id, EntityDataSerializers.getSerializer(buffer.readVarInt()));
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buffer));
        }
    }
}

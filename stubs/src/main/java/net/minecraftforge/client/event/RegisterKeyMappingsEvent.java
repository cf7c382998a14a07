package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's RegisterKeyMappingsEvent: the mods' key mappings the controls list adds. */
public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        if (mappings.contains(mapping)) throw new IllegalArgumentException("Already registered: " + mapping);
        // The mapping stays in this list, unlike Forge, which adds it to the options.
        mappings.add(mapping);
    }
}

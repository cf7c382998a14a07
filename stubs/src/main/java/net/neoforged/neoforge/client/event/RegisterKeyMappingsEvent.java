package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's RegisterKeyMappingsEvent, posted on the mod bus: the key mappings the controls list adds. */
public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        if (mappings.contains(mapping)) throw new IllegalArgumentException("Already registered: " + mapping);
        mappings.add(mapping);
    }
}

package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric API's KeyMappingHelper: the mods' key mappings the controls list adds. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(mapping)) throw new IllegalArgumentException("Already registered: " + mapping);
        MAPPINGS.add(mapping);
        return mapping;
    }
}

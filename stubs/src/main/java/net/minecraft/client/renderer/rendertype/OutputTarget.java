package net.minecraft.client.renderer.rendertype;

/** Stand-in for Minecraft's OutputTarget: the frame buffer a render type draws into. */
public enum OutputTarget {
    MAIN_TARGET,
    ITEM_ENTITY_TARGET
}

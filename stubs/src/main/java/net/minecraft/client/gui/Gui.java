package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Minecraft's Gui: the HUD and the open screen. */
public final class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    /** The open screen, or null while playing. */
    public Screen screen() {
        return screen;
    }
}

package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's in-game HUD: keeps the message shown above the hotbar. */
public final class Hud {
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored and the message never times out, unlike Minecraft, which fades
        // it.
        overlayMessage = message;
    }

    /** The message shown now, or null. */
    public Component overlayMessage() {
        return overlayMessage;
    }
}

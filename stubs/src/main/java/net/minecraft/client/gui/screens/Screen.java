package net.minecraft.client.gui.screens;

/** Stand-in for Minecraft's Screen: an open menu that takes the input. */
public class Screen {
}

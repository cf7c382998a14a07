package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font: the text renderer; this stand-in draws no text. */
public final class Font {
}

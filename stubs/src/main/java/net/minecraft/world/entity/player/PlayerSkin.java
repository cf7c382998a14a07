package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's PlayerSkin: the texture a player is drawn with, and whether it was signed. */
public record PlayerSkin(Identifier texture, boolean secure) {
}

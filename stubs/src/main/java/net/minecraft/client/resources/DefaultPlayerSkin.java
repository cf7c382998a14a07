package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a profile falls back to. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin[] SKINS = {
            new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"), true),
            new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/slim/alex.png"), true)
    };

    /** Chosen by the profile's id, so a player always gets the same default skin. */
    public static PlayerSkin get(GameProfile profile) {
        // There are only two default skins here; the game has more, so a profile can get a
        // different one.
        return SKINS[Math.floorMod(profile.id().hashCode(), SKINS.length)];
    }
}

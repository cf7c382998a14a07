/*
 * Resolves the skin texture, arm model, cape and elytra for a replayed player's profile. The
 * constructor first fills the skin and model with defaults derived from the profile id. It then
 * hands the profile to the client's skin loader, whose callback replaces these fields for each
 * texture type it reports.
 */
package net.beldavel.eldentrace.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

final class ReplaySkin {
    ResourceLocation texture;
    /**
     * Cape and elytra stay null unless the profile supplies them.
     */
    ResourceLocation cape;
    ResourceLocation elytra;
    String model;

    ReplaySkin(GameProfile profile) {
        this.texture = DefaultPlayerSkin.m_118627_(profile.getId());
        this.model = DefaultPlayerSkin.m_118629_(profile.getId());
        Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, location, info) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                this.texture = location;
                // Any metadata value other than slim, including none, falls back to the default
                // model.
                this.model = "slim".equals(info.getMetadata("model")) ? "slim" : "default";
            } else if (type == MinecraftProfileTexture.Type.CAPE) {
                this.cape = location;
            } else if (type == MinecraftProfileTexture.Type.ELYTRA) {
                this.elytra = location;
            }
        }, true);
    }
}

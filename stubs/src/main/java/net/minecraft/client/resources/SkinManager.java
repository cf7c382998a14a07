package net.minecraft.client.resources;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Stand-in for Minecraft's SkinManager: reads a profile's "textures" property (Base64 JSON with
 * textures.SKIN.url) and names the skin texture after the url's hash; nothing is downloaded.
 */
public final class SkinManager {
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile);
        for (Property property : profile.properties().get("textures")) {
            // Only the presence of a signature is checked here. The game verifies it, so a forged
            // signature counts as signed only in this stub.
            boolean signed = property.signature() != null;
            if (requireSecure && !signed) continue;
            try {
                String json = new String(Base64.getDecoder().decode(property.value()), StandardCharsets.UTF_8);
                String url = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures")
                        .getAsJsonObject("SKIN").get("url").getAsString();
                skin = new PlayerSkin(Identifier.withDefaultNamespace(
                        "skins/" + Integer.toHexString(url.hashCode()).toLowerCase(Locale.ROOT)), signed);
            } catch (RuntimeException exception) {
                // A broken property leaves the default skin.
            }
        }
        PlayerSkin result = skin;
        return () -> result;
    }
}

/*
 * Wraps the server-side world, entity and profile lookups as stateless static helpers: a player's
 * level and dimension id, horse checks, an entity's registry type id, and a PlayerAppearance built
 * from the profile's textures.
 */
package net.beldavel.eldentrace.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Minecraft-version boundary for server-executed world and entity lookups. */
public final class CapturePlatform {
	private CapturePlatform() {}

	static ServerLevel level(ServerPlayer player) {
		return player.level();
	}

	static Level level(Entity entity) {
		return entity.level();
	}

	static String dimension(ServerPlayer player) {
		// Gives the dimension key's namespaced id as text, such as "minecraft:overworld".
		return level(player).dimension().identifier().toString();
	}

	public static boolean isHorse(Entity entity) {
		return entity instanceof Horse;
	}

	static Horse riddenHorse(ServerPlayer player) {
		// Returns null when the player rides nothing or rides a non-horse entity.
		return player.getVehicle() instanceof Horse horse ? horse : null;
	}

	static String typeId(Entity entity) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
	}

	static PlayerAppearance appearance(Player player) {
		GameProfile profile = player.getGameProfile();
		Collection<Property> textures = profile.properties().get("textures");
		// With no textures entry, both texture value and signature become empty strings instead of
		// null.
		if (textures.isEmpty())
			return new PlayerAppearance(profile.name(), "", "");

		// Only the first textures property is used.
		Property texture = textures.iterator().next();
		String signature = texture.signature();
		return new PlayerAppearance(profile.name(), texture.value(),
				signature == null ? "" : signature);
	}

}

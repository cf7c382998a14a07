package net.minecraft.server.permissions;

/** Stand-in for Minecraft's Permissions: the permissions the mod checks. */
public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster");
}

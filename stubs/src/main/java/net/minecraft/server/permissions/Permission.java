package net.minecraft.server.permissions;

/** Stand-in for Minecraft's Permission: a named right a command source may hold. */
public record Permission(String name) {
}

package net.minecraft.server.permissions;

import java.util.Set;

/** Stand-in for Minecraft's PermissionSet: the permissions a command source holds. */
public record PermissionSet(Set<Permission> granted) {
    public static final PermissionSet NONE = new PermissionSet(Set.of());
    public static final PermissionSet GAMEMASTER = new PermissionSet(Set.of(Permissions.COMMANDS_GAMEMASTER));

    public boolean hasPermission(Permission permission) {
        return granted.contains(permission);
    }
}

package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

/** Stand-in for Minecraft's CommandSourceStack: who runs a command, what they may do, and where replies go. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final String textName;
    private final PermissionSet permissions;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, String textName, PermissionSet permissions, Consumer<Component> output) {
        this.server = server;
        this.textName = textName;
        this.permissions = permissions;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * The broadcastToAdmins flag is ignored in this stub, unlike Minecraft, which also relays the
     * message to other operators when the flag is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}

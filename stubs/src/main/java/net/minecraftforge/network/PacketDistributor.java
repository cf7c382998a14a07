package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's PacketDistributor: where a packet goes, to one player's client or to the server. */
public final class PacketDistributor {
    public static final PacketDistributor PLAYER = new PacketDistributor();
    public static final PacketDistributor SERVER = new PacketDistributor();

    private PacketDistributor() {
    }

    public PacketTarget with(ServerPlayer player) {
        return new PacketTarget(player);
    }

    public PacketTarget noArg() {
        return new PacketTarget(null);
    }

    /** The player whose client gets the packet, or null for the server. */
    public record PacketTarget(ServerPlayer player) {
    }
}

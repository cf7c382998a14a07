package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's ClientboundPlayerPositionPacket: only its flags of relative coordinates. */
public final class ClientboundPlayerPositionPacket {
    public enum RelativeArgument { X, Y, Z, Y_ROT, X_ROT }
}

package net.minecraft.client.renderer.state;

/** Stand-in for Minecraft's OptionsRenderState: the options a frame is drawn with; the defaults here. */
public final class OptionsRenderState {
}

package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's AvatarRenderState: the render state of a player. */
public class AvatarRenderState extends HumanoidRenderState {
    public Component scoreText;
}

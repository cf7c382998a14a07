package net.minecraft.client.renderer.entity.state;

/** Stand-in for Minecraft's HumanoidRenderState: the render state of a humanoid mob. */
public class HumanoidRenderState extends EntityRenderState {
    public boolean isPassenger;
}

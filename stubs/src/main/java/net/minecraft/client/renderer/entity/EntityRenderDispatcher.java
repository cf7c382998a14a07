package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer of an entity; one draws them all here. */
public final class EntityRenderDispatcher {
    private final EntityRenderer renderer = new EntityRenderer();

    public EntityRenderer getRenderer(Entity entity) {
        return renderer;
    }
}

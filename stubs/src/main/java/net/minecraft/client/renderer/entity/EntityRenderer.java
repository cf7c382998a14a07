package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's EntityRenderer: draws an entity as the textured box of its bounding
 * box, in the entity's own space with its feet at the origin.
 */
public class EntityRenderer {
    /** Corners of each face as x, y, z signs (0 low, 1 high), with the face's normal. */
    private static final int[][] FACES = {
            {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0},
            {0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0},
            {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, -1},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
            {1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0}
    };
    private static final float[][] UV = {{0F, 1F}, {1F, 1F}, {1F, 0F}, {0F, 0F}};
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 10 << 16;

    /** The entity's state for a frame; the stand-in's entities do not move between ticks, so partial is unused. */
    public EntityRenderState createRenderState(Entity entity, float partial) {
        EntityRenderState state = entity instanceof AbstractClientPlayer ? new AvatarRenderState()
                : entity instanceof LivingEntity ? new HumanoidRenderState() : new EntityRenderState();
        AABB box = entity.getBoundingBox();
        // Minecraft interpolates the position between the previous and current tick by the partial
        // tick, but this stub copies the current position as is.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.width = (float) (box.maxX - box.minX);
        state.height = (float) (box.maxY - box.minY);
        state.texture = entity instanceof AbstractClientPlayer player ? player.getSkin().texture() : texture(entity);
        // This stub always uses a fixed full brightness, while Minecraft reads the packed block
        // and sky light at the entity's position.
        state.lightCoords = FULL_BRIGHT;
        if (state instanceof HumanoidRenderState humanoid) humanoid.isPassenger = entity.isPassenger();
        return state;
    }

    private static Identifier texture(Entity entity) {
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return Identifier.fromNamespaceAndPath(type.namespace(), "textures/entity/" + type.path() + ".png");
    }

    public Vec3 getRenderOffset(EntityRenderState state) {
        return Vec3.ZERO;
    }

    public void submit(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        float half = state.width / 2F;
        int light = state.lightCoords;
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(state.texture), (entry, consumer) -> {
            for (int[] face : FACES) {
                for (int corner = 0; corner < 4; corner++) {
                    consumer.addVertex(entry.pose(),
                                    face[corner * 3] == 0 ? -half : half,
                                    face[corner * 3 + 1] * state.height,
                                    face[corner * 3 + 2] == 0 ? -half : half)
                            .setColor(255, 255, 255, 255)
                            .setUv(UV[corner][0], UV[corner][1])
                            .setUv1(NO_OVERLAY & 0xFFFF, NO_OVERLAY >>> 16)
                            .setUv2(light & 0xFFFF, light >>> 16)
                            .setNormal(entry, face[12], face[13], face[14]);
                }
            }
        });
    }
}

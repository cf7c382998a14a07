package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's LevelRenderer: extracts the camera and the level's entities for a
 * frame, then submits the entities relative to the camera.
 */
public class LevelRenderer {
    private final Minecraft minecraft;
    private final List<EntityRenderer> renderers = new ArrayList<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractLevel(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        LevelRenderState state = minecraft.gameRenderer.gameRenderState().levelRenderState;
        state.cameraRenderState.pos = camera.position();
        state.entityRenderStates.clear();
        renderers.clear();
        List<Entity> entities = minecraft.level == null ? List.of() : minecraft.level.getAllEntities();
        for (Entity entity : entities) {
            // The local player is always skipped here, even though Minecraft's LevelRenderer also
            // draws it when the camera is detached.
            if (entity == minecraft.player) continue;
            EntityRenderer renderer = minecraft.getEntityRenderDispatcher().getRenderer(entity);
            renderers.add(renderer);
            state.entityRenderStates.add(renderer.createRenderState(entity, partialTick));
        }
    }

    public void submitEntities(PoseStack pose, LevelRenderState state, SubmitNodeCollector collector) {
        Vec3 camera = state.cameraRenderState.pos;
        for (int index = 0; index < state.entityRenderStates.size(); index++) {
            EntityRenderState entity = state.entityRenderStates.get(index);
            pose.pushPose();
            pose.translate(entity.x - camera.x, entity.y - camera.y, entity.z - camera.z);
            renderers.get(index).submit(entity, pose, collector, state.cameraRenderState);
            pose.popPose();
        }
    }
}

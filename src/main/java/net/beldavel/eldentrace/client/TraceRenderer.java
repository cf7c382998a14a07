/*
 * Draws entities through their own entity renderer into a new submit storage, then copies what was
 * submitted into SceneBuffers through one shared FeatureCapture. capture draws at an identity pose
 * with partial tick 0 to build a BiomassFormation. ghost moves the entity to its camera-relative
 * position and wraps the buffers in GhostBuffers with an alpha and a dead flag. draw creates the
 * FeatureCapture when it is first needed, and reload closes it so the next draw makes a new one.
 */
package net.beldavel.eldentrace.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.beldavel.eldentrace.core.TraceFrame;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/// Captures entity formations and renders replay ghosts.
final class TraceRenderer {
    /**
     * Created by draw when null; reload closes it and sets it back to null.
     */
    private static Features features;

    private TraceRenderer() {
    }

    static void reload() {
        if (features != null) {
            features.close();
            features = null;
        }
    }

    static BiomassFormation capture(Entity entity) {
        // Drawn at an identity pose, so the formation is relative to the entity's position apart
        // from the renderer's offset.
        return BiomassFormation.capture(buffers -> draw(entity, new PoseStack(), buffers, 0F));
    }

    static void ghost(
            ReplayPlayer player,
            PoseStack pose,
            Camera camera,
            SceneBuffers buffers,
            float partial,
            float alpha) {
        // A replayed player whose deathTime is above 0 is drawn with the dead flag.
        ghost(player, pose, camera, buffers, partial, alpha, player.deathTime > 0);
    }

    static void ghost(
            Entity entity,
            PoseStack pose,
            Camera camera,
            SceneBuffers buffers,
            float partial,
            float alpha,
            boolean dead) {
        // Pushing and popping in try/finally keeps the caller's pose stack balanced even if
        // drawing throws.
        pose.pushPose();
        try {
            Vec3 position = camera.position();
            // Makes the position camera-relative; an entity at x 105 seen from x 100 is placed 5
            // units along x.
            pose.translate(entity.getX() - position.x, entity.getY() - position.y, entity.getZ() - position.z);
            draw(entity, pose, new GhostBuffers(buffers, alpha, dead), partial);
        } finally {
            pose.popPose();
        }
    }

    private static void draw(Entity entity, PoseStack pose, SceneBuffers buffers, float partial) {
        var mc = Minecraft.getInstance();
        EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        EntityRenderState state = renderer.createRenderState(entity, partial);
        // Strip labels, leashes, fire and shadows from the captured render state.
        state.nameTag = null;
        state.leashStates = null;
        state.displayFireAnimation = false;
        state.shadowPieces.clear();
        // A fixed light value replaces the lighting computed for the entity.
        state.lightCoords = 0xF000F0;
        state.outlineColor = 0;
        // Replayed players take their riding pose from the recorded RIDING flag.
        if (state instanceof HumanoidRenderState humanoid && entity instanceof ReplayPlayer replayed) {
            humanoid.isPassenger = replayed.has(TraceFrame.RIDING);
        }
        if (state instanceof AvatarRenderState avatar) avatar.scoreText = null;
        if (features == null) features = new Features();
        Vec3 offset = renderer.getRenderOffset(state);
        pose.pushPose();
        try {
            pose.translate(offset.x, offset.y, offset.z);
            // A new storage for each draw means only this entity's submissions are copied into the
            // buffers.
            var collector = new SubmitNodeStorage();
            renderer.submit(
                    state, pose, collector,
                    mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState);
            features.capture.capture(collector, buffers);
        } finally {
            pose.popPose();
        }
    }

    private static final class Features implements AutoCloseable {
        final FeatureCapture capture = new FeatureCapture();

        @Override
        public void close() {
            capture.close();
        }
    }
}

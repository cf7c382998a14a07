/*
 * Hooks TraceClient into two points of each level render: the camera after extraction, and the
 * pose stack with the node collector after entity submission.
 */
package net.beldavel.eldentrace.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.beldavel.eldentrace.client.TraceClient;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws markers and replays each frame: the scene is built once the level is extracted and
 * submitted after the level's entities.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    /**
     * A TAIL injection runs after the vanilla body, so extract sees this frame's level state
     * already extracted.
     */
    @Inject(method = "extractLevel", at = @At("TAIL"))
    private void eldentrace$extract(DeltaTracker deltaTracker, Camera camera, float partialTick, CallbackInfo info) {
        TraceClient.extract(camera);
    }

    /**
     * At the TAIL of submitEntities, so the mod's submissions enter the collector after the
     * vanilla entities.
     */
    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void eldentrace$submit(PoseStack pose, LevelRenderState state, SubmitNodeCollector collector,
                                   CallbackInfo info) {
        // The pose and collector are the same ones the vanilla entity submission just used.
        TraceClient.submit(pose, collector);
    }
}

package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRendererMap;
import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.GameRenderState;

/**
 * Stand-in for Minecraft's GameRenderer: renders a frame by extracting the level, collecting what
 * is submitted and building it through the feature renderers into the staged buffers.
 */
public final class GameRenderer {
    private final Minecraft minecraft;
    private final GameRenderState state = new GameRenderState();
    private final Lightmap lightmap = new Lightmap();
    private final RenderBuffers buffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private final FeatureRendererMap features = new FeatureRendererMap();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        features.put(CustomFeatureRenderer.TYPE, new CustomFeatureRenderer());
    }

    public GameRenderState gameRenderState() {
        return state;
    }

    public Lightmap lightmap() {
        return lightmap;
    }

    public RenderBuffers renderBuffers() {
        return buffers;
    }

    /** Renders one frame from the player's eyes and returns the drawn vertices by render type. */
    public Map<RenderType, List<MultiBufferSource.Vertex>> render(DeltaTracker deltaTracker) {
        if (minecraft.player != null) camera.setup(minecraft.player);
        minecraft.levelRenderer.extractLevel(deltaTracker, camera, deltaTracker.getGameTimeDeltaPartialTick(true));
        SubmitNodeStorage storage = new SubmitNodeStorage();
        minecraft.levelRenderer.submitEntities(new PoseStack(), state.levelRenderState, storage);
        FeatureFrameContext context = new FeatureFrameContext(state.optionsRenderState, minecraft.font,
                minecraft.getModelManager().getBlockStateModelSet(), minecraft.getBlockColors(),
                minecraft.getTextureManager(), minecraft.getAtlasManager(), lightmap, buffers.stagedVertexBuffer());
        storage.drainPhases(phase -> phase.sortInto((node, order) ->
                ((RenderTypeFeatureRenderer) features.getOrThrow(node.featureType())).build(context, List.of(node))));
        // Minecraft's GameRenderer draws the frame on the GPU and returns nothing, but this stub
        // only decodes the staged vertices in endBatch and returns them by render type.
        buffers.stagedVertexBuffer().endBatch();
        return buffers.stagedVertexBuffer().drawn();
    }
}

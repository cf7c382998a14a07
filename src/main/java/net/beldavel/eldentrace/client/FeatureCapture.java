/*
 * Replays queued feature submissions into a chosen set of scene buffers. capture builds a frame
 * context from the running client, points a thread-local at the target buffers, drains every phase
 * of the node storage, and hands each node to the renderer registered for its feature type. While
 * that runs, rendering code can fetch the target through currentTarget. The renderers belong to
 * this object and are released by close.
 */
package net.beldavel.eldentrace.client;

import java.util.List;

import net.beldavel.eldentrace.mixin.RenderTypeFeatureAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.BlockModelFeatureRenderer;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererMap;
import net.minecraft.client.renderer.feature.FlameFeatureRenderer;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.LeashFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.client.renderer.feature.ShadowFeatureRenderer;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class FeatureCapture implements AutoCloseable {
    /**
     * Per-thread target of the capture in progress; null outside capture.
     */
    private static final ThreadLocal<SceneBuffers> TARGET = new ThreadLocal<>();

    private final FeatureRendererMap renderers = new FeatureRendererMap();

    /**
     * One renderer per feature type for ten types; a node of any other type makes build throw.
     */
    FeatureCapture() {
        renderers.put(ModelFeatureRenderer.TYPE, new ModelFeatureRenderer());
        renderers.put(ItemFeatureRenderer.TYPE, new ItemFeatureRenderer());
        renderers.put(CustomFeatureRenderer.TYPE, new CustomFeatureRenderer());
        renderers.put(BlockModelFeatureRenderer.TYPE, new BlockModelFeatureRenderer());
        renderers.put(MovingBlockFeatureRenderer.TYPE, new MovingBlockFeatureRenderer());
        renderers.put(LeashFeatureRenderer.TYPE, new LeashFeatureRenderer());
        renderers.put(FlameFeatureRenderer.TYPE, new FlameFeatureRenderer());
        renderers.put(ShadowFeatureRenderer.TYPE, new ShadowFeatureRenderer());
        renderers.put(NameTagFeatureRenderer.TYPE, new NameTagFeatureRenderer());
        renderers.put(TextFeatureRenderer.TYPE, new TextFeatureRenderer());
    }

    public static SceneBuffers currentTarget() {
        return TARGET.get();
    }

    void capture(SubmitNodeStorage nodes, SceneBuffers target) {
        Minecraft minecraft = Minecraft.getInstance();
        FeatureFrameContext context = new FeatureFrameContext(
                minecraft.gameRenderer.gameRenderState().optionsRenderState,
                minecraft.font,
                minecraft.getModelManager().getBlockStateModelSet(),
                minecraft.getBlockColors(),
                minecraft.getTextureManager(),
                minecraft.getAtlasManager(),
                minecraft.gameRenderer.lightmap(),
                minecraft.gameRenderer.renderBuffers().stagedVertexBuffer());
        // Saving and restoring in finally lets nested captures on one thread unwind correctly and
        // clears the thread-local after an exception when nothing was set before.
        SceneBuffers previous = TARGET.get();
        TARGET.set(target);
        try {
            nodes.drainPhases(phase -> phase.sortInto((node, ordered) -> build(context, node)));
        } finally {
            if (previous == null) {
                TARGET.remove();
            } else {
                TARGET.set(previous);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void build(FeatureFrameContext context, SubmitNode node) {
        // Each node is built as its own one-element group through the mixin accessor; raw types
        // are needed because the renderer's element type is not known here.
        FeatureRenderer renderer = renderers.getOrThrow(node.featureType());
        ((RenderTypeFeatureAccessor) renderer).eldentrace$buildGroup(context, List.of(node));
    }

    @Override
    public void close() {
        // Releases the renderers created in the constructor; capture must not run afterwards.
        renderers.close();
    }
}

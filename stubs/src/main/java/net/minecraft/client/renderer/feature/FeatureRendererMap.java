package net.minecraft.client.renderer.feature;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's FeatureRendererMap: the renderer of each feature type. */
public final class FeatureRendererMap implements AutoCloseable {
    private final Map<FeatureRenderer.Type, FeatureRenderer> renderers = new LinkedHashMap<>();

    public void put(FeatureRenderer.Type type, FeatureRenderer renderer) {
        renderers.put(type, renderer);
    }

    public FeatureRenderer getOrThrow(FeatureRenderer.Type type) {
        FeatureRenderer renderer = renderers.get(type);
        if (renderer == null) throw new IllegalStateException("No renderer for feature " + type);
        return renderer;
    }

    @Override
    public void close() {
        renderers.values().forEach(FeatureRenderer::close);
        renderers.clear();
    }
}

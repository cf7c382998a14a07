package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's RenderTypes: the game's render types, one per texture and kind. */
public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT = new HashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();

    public static RenderType entityCutout(Identifier texture) {
        return cached(ENTITY_CUTOUT, texture, location -> RenderType.create("entity_cutout",
                RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT).withTexture("Sampler0", location).createRenderSetup()));
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return cached(ENTITY_TRANSLUCENT, texture, location -> RenderType.create("entity_translucent",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", location)
                        .sortOnUpload().setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET).createRenderSetup()));
    }

    private static RenderType cached(Map<Identifier, RenderType> types, Identifier texture,
                                     Function<Identifier, RenderType> factory) {
        synchronized (types) {
            return types.computeIfAbsent(texture, factory);
        }
    }
}

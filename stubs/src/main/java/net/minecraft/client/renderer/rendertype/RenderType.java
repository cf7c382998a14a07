package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Stand-in for Minecraft's RenderType: a named render setup that geometry is batched under. */
public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public VertexFormat format() {
        return state.pipeline().getVertexFormat();
    }

    /** Whether the geometry is blended, so drawn after the opaque geometry. */
    public boolean translucent() {
        return state.pipeline().isTranslucent();
    }

    @Override
    public String toString() {
        return name + "[" + state + "]";
    }
}

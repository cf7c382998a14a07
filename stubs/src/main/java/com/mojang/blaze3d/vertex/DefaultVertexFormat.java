package com.mojang.blaze3d.vertex;

import java.util.List;

/** Stand-in for blaze3d's DefaultVertexFormat: the vertex formats the game's pipelines use. */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat BLOCK = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat ENTITY =
            new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
}

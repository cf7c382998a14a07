package com.mojang.blaze3d.vertex;

import java.util.List;

/** Stand-in for blaze3d's VertexFormat: the named attributes of one vertex. */
public record VertexFormat(List<String> elements) {
}

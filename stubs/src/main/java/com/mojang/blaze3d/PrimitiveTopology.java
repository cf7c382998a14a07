package com.mojang.blaze3d;

/** Stand-in for blaze3d's PrimitiveTopology: how a pipeline's vertices form primitives. */
public enum PrimitiveTopology {
    TRIANGLES,
    QUADS
}

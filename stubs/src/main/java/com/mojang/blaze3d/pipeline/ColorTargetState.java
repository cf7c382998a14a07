package com.mojang.blaze3d.pipeline;

/** Stand-in for blaze3d's ColorTargetState: the blending of a pipeline's colour output, null for none. */
public record ColorTargetState(BlendFunction blendFunction) {
}

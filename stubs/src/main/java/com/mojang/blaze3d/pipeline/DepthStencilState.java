package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** Stand-in for blaze3d's DepthStencilState: the depth test and whether depth is written. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}

package com.mojang.blaze3d.pipeline;

/** Stand-in for blaze3d's BlendFunction: how a pipeline blends its output into the target. */
public enum BlendFunction {
    TRANSLUCENT
}

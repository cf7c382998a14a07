package com.mojang.blaze3d.platform;

/** Stand-in for blaze3d's CompareOp: a depth comparison. */
public enum CompareOp {
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}

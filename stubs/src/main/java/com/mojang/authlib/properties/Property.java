package com.mojang.authlib.properties;

/** Stand-in for authlib's Property: a named, optionally signed value such as a skin texture. */
public record Property(String name, String value, String signature) {
}

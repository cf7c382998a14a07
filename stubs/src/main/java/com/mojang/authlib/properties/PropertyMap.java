package com.mojang.authlib.properties;

import com.google.common.collect.Multimap;

import java.util.Collection;

/** Stand-in for authlib's PropertyMap: a profile's properties by name. */
public record PropertyMap(Multimap<String, Property> properties) {
    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}

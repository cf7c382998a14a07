package com.mojang.serialization;

import java.util.Map;

/** Stand-in for DataFixerUpper's DynamicOps: builds and reads values of one format. */
public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createMap(Map<String, T> entries);

    /** The value under key in a map value, or null. */
    T get(T map, String key);

    String getStringValue(T value);

    int getIntValue(T value);
}

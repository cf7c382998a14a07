package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Stand-in for Minecraft's Registry: values by identifier, and tags read from the data files
 * data/&lt;namespace&gt;/tags/&lt;registry&gt;/&lt;path&gt;.json on the class path.
 */
public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new ConcurrentHashMap<>();
    private final Map<TagKey<T>, Set<Identifier>> tags = new ConcurrentHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(String path, V value) {
        Identifier id = Identifier.withDefaultNamespace(path);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public boolean isTagged(T value, TagKey<T> tag) {
        // A tag is read from the class path once, on first use, and kept for good; Minecraft binds
        // its tags from data packs whenever they load or reload.
        return tags.computeIfAbsent(tag, this::loadTag).contains(getKey(value));
    }

    /** Joins the "values" of every data file of the tag on the class path. */
    private Set<Identifier> loadTag(TagKey<T> tag) {
        String name = "data/" + tag.location().namespace() + "/tags/" + key.identifier().path() + "/"
                + tag.location().path() + ".json";
        Set<Identifier> values = new HashSet<>();
        try {
            for (URL url : Collections.list(Registry.class.getClassLoader().getResources(name))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Every entry is parsed as a plain id: the "replace" flag is ignored and "#"
                    // tag references are not expanded, unlike Minecraft's tag loader, and an
                    // object entry such as {"id": ..., "required": false} throws.
                    for (JsonElement value : json.getAsJsonArray("values")) values.add(Identifier.parse(value.getAsString()));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return values;
    }
}

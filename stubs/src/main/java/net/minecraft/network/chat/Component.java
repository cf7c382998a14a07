package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's Component: chat text, plain or a translation key read from the English
 * language files (assets/NAMESPACE/lang/en_us.json on the class path) of minecraft and of any
 * namespace named in the key.
 */
public final class Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String key;
    private final String text;
    private final Object[] arguments;

    private Component(String key, String text, Object[] arguments) {
        this.key = key;
        this.text = text;
        this.arguments = arguments;
    }

    public static Component literal(String text) {
        return new Component(null, text, new Object[0]);
    }

    public static Component translatableWithFallback(String key, String fallback, Object... arguments) {
        return new Component(key, fallback, arguments);
    }

    /** The English text with its arguments filled in; a key no language file holds reads as its fallback. */
    public String getString() {
        String format = text;
        if (key != null) {
            // Only the minecraft file and files of namespaces named in the key are read; Minecraft
            // looks keys up in one loaded language.
            for (String namespace : ("minecraft." + key).split("\\.")) {
                format = LANGUAGES.computeIfAbsent(namespace, Component::language).getOrDefault(key, format);
            }
        }
        Object[] values = Arrays.stream(arguments).map(value -> value instanceof Component component ? component.getString() : value).toArray();
        return values.length == 0 ? format : String.format(format, values);
    }

    private static Map<String, String> language(String namespace) {
        try (InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String toString() {
        return (key == null ? "" : key + ": ") + getString() + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments));
    }

    /** A translated text; a key no language file holds reads as itself. */
    public static Component translatable(String key, Object... arguments) {
        return new Component(key, key, arguments);
    }

    public static Component empty() {
        return literal("");
    }
}

package net.minecraft.network.chat;

import java.util.Arrays;

/** Stand-in for Minecraft's Component: chat text, plain or a translation key with its English fallback. */
public final class Component {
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

    /** The text with its arguments filled in (no language is loaded, so translations show their fallback). */
    public String getString() {
        return arguments.length == 0 ? text : String.format(text, arguments);
    }

    @Override
    public String toString() {
        return (key == null ? "" : key + ": ") + getString() + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments));
    }

    /** A translated text; the stand-in loads no language, so it reads as its key. */
    public static Component translatable(String key, Object... arguments) {
        return new Component(key, key, arguments);
    }

    public static Component empty() {
        return literal("");
    }
}

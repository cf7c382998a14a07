package com.mojang.blaze3d.platform;

import java.util.Locale;

/** Stand-in for blaze3d's InputConstants: GLFW key codes and their translation keys. */
public final class InputConstants {
    public static final int KEY_G = 71;

    /** The input kinds; a key code is read by its kind. */
    public enum Type {
        KEYSYM;

        /** The translation key of a key code, e.g. "key.keyboard.g" for 71. */
        public String translationKey(int code) {
            // Named keys such as space get other keys in the game.
            return "key.keyboard." + Character.toString(code).toLowerCase(Locale.ROOT);
        }
    }
}

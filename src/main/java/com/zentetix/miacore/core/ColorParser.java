package com.zentetix.miacore.core;

import android.graphics.Color;

/**
 * Colors as the settings write them: hex digits with or without '#', as RGB, RRGGBB or AARRGGBB
 * (no alpha means opaque); "clear" is transparent.
 */
public class ColorParser {

    /**
     * Throws NumberFormatException for a null or malformed color.
     */
    public static int parseColor(String color) {
        if (color == null) throw new NumberFormatException("null color");
        String hex = color.trim();
        if (hex.equalsIgnoreCase("clear")) return Color.TRANSPARENT;
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() == 3) {
            // Each digit is doubled, so "f0a" becomes "ff00aa".
            hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                    .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
        }
        // No alpha given means opaque.
        if (hex.length() == 6) hex = "ff" + hex;
        if (hex.length() != 8) throw new NumberFormatException("not a color: " + color);
        // Parsed as a long because AARRGGBB above 7fffffff overflows an int. The cast keeps the
        // low 32 bits, so "ffffffff" gives -1.
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * The color, or defaultColor when it can't be parsed.
     */
    public static int parseColor(String color, int defaultColor) {
        try {
            return parseColor(color);
        }
        catch (NumberFormatException e) {
            return defaultColor;
        }
    }

    /**
     * The color with its alpha set from a fraction, e.g. 0.5 gives alpha 128 (rounded); "clear"
     * stays transparent.
     */
    public static int parseColor(String color, float alpha) {
        int c = parseColor(color);
        // Any colour equal to 0 (alpha 0, black), including "clear", keeps alpha 0.
        if (c == Color.TRANSPARENT) return c;
        return Color.argb(Math.round(alpha * 255), Color.red(c), Color.green(c), Color.blue(c));
    }

    /**
     * The color darkened by a fifth, with its alpha kept, for a pressed state.
     */
    public static int getPressedColor(int color) {
        // Integer division rounds down; 255 becomes 204.
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }
}

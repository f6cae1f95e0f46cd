/*
 * Builds Android GradientDrawable backgrounds from colors, stroke settings and a corner radius
 * through several static getShapedDrawable overloads. They cover a solid fill, a two-color
 * top-to-bottom gradient, a gradient from a list of color strings, and a solid fill with separate
 * alpha for fill and stroke. All of them handle corners the same way: a non-empty roundMode
 * selects per-corner radii from getHomogenRadii, otherwise one radius applies to every corner. The
 * IWidget init method does nothing here.
 */
package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;

public final class CustomGradientDrawable implements IWidget {

    public static GradientDrawable getShapedDrawable(float cornerRadius, int fill, int stroke, int strokeWidth, String roundMode) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setStroke(strokeWidth, stroke);
        if (Utils.isNotEmpty(roundMode)) {
            gd.setCornerRadii(getHomogenRadii(cornerRadius, roundMode));
        } else {
            gd.setCornerRadius(cornerRadius);
        }
        return gd;
    }

    // Top-to-bottom gradient between two colors, no alpha
    public static GradientDrawable getShapedDrawable(String shape, float cornerRadius, int fillStart, int fillEnd, int stroke, int strokeWidth, String roundMode) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{fillStart, fillEnd});
        // The drawable otherwise keeps GradientDrawable's default rectangle; only the text oval,
        // in any letter case, switches the shape.
        if (Utils.isNotEmpty(shape) && shape.equalsIgnoreCase("oval")) gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(strokeWidth, stroke);
        if (Utils.isNotEmpty(roundMode)) {
            gd.setCornerRadii(getHomogenRadii(cornerRadius, roundMode));
        } else {
            gd.setCornerRadius(cornerRadius);
        }
        return gd;
    }

    @SuppressWarnings("ResourceType")
    public static GradientDrawable getShapedDrawable(int shape, Object cornerRadius, ArrayList<String> fillColors, GradientDrawable.Orientation orientation, Object stroke, Object strokeWidth, String roundMode) {
        GradientDrawable gd = new GradientDrawable(orientation, getColorArray(fillColors));
        gd.setShape(shape);
        gd.setStroke(Integer.valueOf((String) strokeWidth), ColorParser.parseColor((String) stroke));
        float cornerRad = Float.valueOf((String) cornerRadius);
        if (Utils.isNotEmpty(roundMode)) {
            gd.setCornerRadii(getHomogenRadii(cornerRad, roundMode));
        } else {
            gd.setCornerRadius(cornerRad);
        }
        return gd;
    }

    /**
     * Parses the color strings in list order, so the gradient passes through the colors as listed
     * along the given orientation.
     */
    private static int[] getColorArray(ArrayList<String> fillColors) {
        int len = fillColors.size();
        int[] colorIntArray = new int[len];
        for (int i = 0; i < len; i++) {
            colorIntArray[i] = ColorParser.parseColor(fillColors.get(i));
        }
        return colorIntArray;
    }

    public static GradientDrawable getShapedDrawable(float cornerRadius, int fill, int stroke, int alphaFill, int aplphaStroke, int strokeWidth, String roundMode) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getARGB(alphaFill, fill));
        gd.setStroke(strokeWidth, getARGB(aplphaStroke, stroke));
        if (Utils.isNotEmpty(roundMode)) {
            gd.setCornerRadii(getHomogenRadii(cornerRadius, roundMode));
        } else {
            gd.setCornerRadius(cornerRadius);
        }
        return gd;
    }

    /**
     * Keeps the red, green and blue of color and replaces its alpha; for example, alpha 128
     * applied to 0xFFFF0000 gives 0x80FF0000.
     */
    public static int getARGB(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Fills the eight values that setCornerRadii expects: an x and a y radius per corner, in the
     * order top-left, top-right, bottom-right, bottom-left. round_top sets indexes 0 to 3,
     * round_bottom sets 4 to 7, round_left sets 0, 1, 6 and 7, and round_right sets 2 to 5. Any
     * other mode leaves all eight at zero, which gives square corners.
     */
    private static float[] getHomogenRadii(float radius, String roundMode) {
        float[] radii = new float[8];
        if (roundMode.equalsIgnoreCase("round_top")) {
            for (int i = 0; i < 8; i++) {
                if (i < 4) {
                    radii[i] = radius;
                } else {
                    radii[i] = 0;
                }
            }
        } else if (roundMode.equalsIgnoreCase("round_bottom")) {
            for (int i = 0; i < 8; i++) {
                if (i > 3) {
                    radii[i] = radius;
                } else {
                    radii[i] = 0;
                }
            }
        } else if (roundMode.equalsIgnoreCase("round_left")) {
            for (int i = 0; i < 8; i++) {
                if (i >= 2 && i <= 5) {
                    radii[i] = 0;
                } else {
                    radii[i] = radius;
                }
            }
        } else if (roundMode.equalsIgnoreCase("round_right")) {
            for (int i = 0; i < 8; i++) {
                if (i > 1 && i < 6) {
                    radii[i] = radius;
                } else {
                    radii[i] = 0;
                }
            }
        }
        return radii;
    }

    @Override
    public void init() {
    }
}

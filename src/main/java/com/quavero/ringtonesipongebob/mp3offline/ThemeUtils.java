/*
 * Reads values from the current theme through obtainStyledAttributes. The single-attribute helpers
 * read index 0 of a one-element array and recycle it at once. obtainStyle instead hands back a
 * TypedArray over TEXT_COLORS for one later call to getTitleColor or getTintColor, which reads its
 * index and recycles it. Needing both colours therefore takes two obtainStyle calls.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    // Sorted by attribute id, as obtainStyledAttributes requires.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The colour that a theme attribute such as R.attr.colorPrimary holds, or 0 when it is unset.
     */
    public static int getAttrColor(Context context, int attr) {
        // The one-element attribute array puts the requested attribute at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The TypedArray is recycled as soon as the value is read, so it is never used after
        // recycling.
        values.recycle();
        return color;
    }

    /**
     * The resource that a reference attribute such as R.attr.toolbar_theme names, or 0 when it
     * is unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The text colours of a style, for getTitleColor and getTintColor. Each result is read once,
     * and the getter recycles it.
     */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        // Index 0 of the result is textColorPrimary and index 1 is textColorSecondary, following
        // the order of TEXT_COLORS.
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    /**
     * The style's primary text colour, or -1 when it has none.
     */
    public static int getTitleColor(TypedArray style) {
        // Reads textColorPrimary; the array cannot be used after this call.
        int color = style.getColor(0, -1);
        style.recycle();
        return color;
    }

    /**
     * The style's secondary text colour, or the fallback when it has none.
     */
    public static int getTintColor(TypedArray style, int fallback) {
        // Reads textColorSecondary; the array cannot be used after this call.
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}

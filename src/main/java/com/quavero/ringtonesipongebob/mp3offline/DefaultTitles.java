/*
 * Stateless lookups: the style id is always 0, and getDefaultTitle ignores its styleId and reads
 * the app_name string from the given context.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;

/**
 * The title that sharing uses when no track gives one. The app has one style, so every style id
 * gives the app's name.
 */
public final class DefaultTitles {
    private static final int DEFAULT_STYLE_ID = 0;

    private DefaultTitles() {
    }

    public static int getDefaultStyleId(Context context) {
        return DEFAULT_STYLE_ID;
    }

    public static String getDefaultTitle(Context context, int styleId) {
        return context.getString(R.string.app_name);
    }
}

package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the app has none, so no banner is loaded and the screens'
 * contentAdLayout stays empty.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    /**
     * Would load a banner into the layout; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the banners when a screen restarts; the stand-in has none.
     */
    public static void refresh() {
    }
}

/*
 * Reads which PlayerType the app uses from the app's default shared preferences. The value is
 * stored as the enum constant's name under PLAYER_TYPE.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The player type named in preferences, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf matches case-sensitively and throws IllegalArgumentException when the stored
        // string names no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}

package com.mivorio.dev645423.app654753;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
        } catch (IllegalArgumentException e) {
            // a name left by another version of the app
            return PlayerType.STREAM;
        }
    }
}

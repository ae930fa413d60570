/*
 * Reads and writes player settings in the default shared preferences: a clamped buffer length in
 * seconds, and a first-radio-play flag. The flag reads true until setFirstRadioPlay stores false.
 */
package ru.aldenix.radio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtil {

    private static final String PLAYER_MIN_BUFFER_IN_SECONDS = "play_buffer_in_seconds";
    private static final String FIRST_RADIO_PLAY = "first_radio_play";

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getPlayerMinBufferSeconds(Context context) {
        // Defaults to 3 seconds. Values outside 2..15 are clamped and the clamped value is saved
        // back, e.g. 20 becomes 15 and 0 becomes 2.
        int bufferSeconds = getSharedPreferences(context).getInt(PLAYER_MIN_BUFFER_IN_SECONDS, 3);
        if (bufferSeconds < 2 || bufferSeconds > 15) {
            bufferSeconds = bufferSeconds < 2 ? 2 : 15;
            getSharedPreferences(context).edit()
                    .putInt(PLAYER_MIN_BUFFER_IN_SECONDS, bufferSeconds).apply();
        }
        return bufferSeconds;
    }

    public static boolean isFirstRadioPlay(Context context) {
        // With no stored value this reads true, so a fresh install counts as the first play.
        return getSharedPreferences(context).getBoolean(FIRST_RADIO_PLAY, true);
    }

    public static void setFirstRadioPlay(Context context) {
        getSharedPreferences(context).edit().putBoolean(FIRST_RADIO_PLAY, false).apply();
    }
}

/*
 * Chooses the player implementation from the player_type setting.
 */
package ru.aldenix.radio.player;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.aldenix.radio.util.MainUtil;

public class PlayerFactory {

    private static final String PLAYER_TYPE_DEFAULT = "default";
    private static final String PLAYER_TYPE_EXOPLAYER2 = "exoplayer2";

    @NonNull
    public static AbstractPlayer make(@NonNull Context context) {
        // Only the exact value "default" selects DefaultPlayer. A missing setting falls back to
        // exoplayer2, and any other value also gets ExoPlayer2.
        if (PLAYER_TYPE_DEFAULT.equals(MainUtil.getShare(context).getString("player_type", PLAYER_TYPE_EXOPLAYER2))) {
            return new DefaultPlayer(context);
        } else {
            return new ExoPlayer2(context);
        }
    }
}

/*
 * Builds one Station from app resources and caches it, and sends play or pause requests to
 * PlayService as intents passed to MainUtil.startService. The first getRadio call fills the cache.
 * Later calls return that same object, whatever context they pass.
 */
package ru.aldenix.radio.util;

import android.content.Context;
import android.content.Intent;

import ru.aldenix.radio.R;
import ru.aldenix.radio.model.Station;
import ru.aldenix.radio.service.PlayService;

public class StationUtil {

    /**
     * Shared cache for getRadio. It is null until the first call and nothing in this class resets
     * it.
     */
    private static Station station;

    public static Station getRadio(Context context) {
        if (station != null) {
            return station;
        }
        station = new Station();
        station.setId(context.getResources().getInteger(R.integer.radio_id));
        station.setName(context.getResources().getString(R.string.radio_name));
        station.setLink(context.getResources().getString(R.string.radio_link));
        station.setLowLink(context.getResources().getString(R.string.radio_low_link));
        station.setMediumLink(context.getResources().getString(R.string.radio_medium_link));
        station.setHighLink(context.getResources().getString(R.string.radio_high_link));
        station.setType(context.getResources().getString(R.string.radio_type));
        station.setReturnSongInfo(context.getResources().getInteger(R.integer.radio_return_song_info));
        return station;
    }

    public static void resumeRadio(Context context) {
        Intent intent = new Intent(context, PlayService.class);
        // Only the action string differs from pauseRadio; it tells PlayService which request this
        // is.
        intent.setAction("ru.aldenix.radio.PLAY");
        MainUtil.startService(context, intent);
    }

    public static void pauseRadio(Context context) {
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction("ru.aldenix.radio.PAUSE");
        MainUtil.startService(context, intent);
    }
}

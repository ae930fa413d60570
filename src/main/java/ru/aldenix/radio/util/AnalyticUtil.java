/*
 * Thin wrappers that send usage events to Firebase Analytics and non-fatal exceptions to
 * Crashlytics. Each event method packs its arguments into a Bundle under the standard parameter
 * keys and logs it through the analytics instance for the given context. logFirstRadioPlay uses a
 * custom event name rather than a predefined one.
 */
package ru.aldenix.radio.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.aldenix.radio.model.Station;

public class AnalyticUtil {

    /**
     * Custom event name, not one of the predefined FirebaseAnalytics.Event values.
     */
    private static final String FIRST_RADIO_PLAY_EVENT = "first_radio_play";

    public static void selectContentEvent(final Context context, final String contentType,
                                          final String itemCategory, final String itemName,
                                          final String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        // Logged as the predefined select_content event, so the four values show up under the
        // standard item parameters in reports.
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void searchEvent(final Context context, final String itemCategory, final String searchTerm) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    public static void logException(final Throwable throwable) {
        // Records a non-fatal exception through Crashlytics; it does not throw or stop the app.
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void shareEvent(final Context context, final String contentType, final String itemId) {
        // Sized for exactly the two parameters put into it.
        Bundle bundle = new Bundle(2);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    public static void logFirstRadioPlay(final Context context, final Station station) {
        Bundle params = new Bundle(2);
        // The station id is turned into text because ITEM_ID is written as a string parameter
        // here.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(station.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, station.getName());

        FirebaseAnalytics.getInstance(context).logEvent(FIRST_RADIO_PLAY_EVENT, params);
    }

}

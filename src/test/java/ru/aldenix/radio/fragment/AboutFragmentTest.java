/*
 * Robolectric test of the about screen's four buttons: write us, rate, share and privacy policy.
 * Each is checked through the intent it starts. The in-app review service is made unbindable, and
 * rating then shows a dialog. That dialog's positive button opens the store page and stores
 * PREF_RATED.
 */
package ru.aldenix.radio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void writeRateShareAndPrivacyPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no Play Store here: the review service cannot be bound, as on such a device
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // The about screen is reached through the bottom navigation, as a user would reach it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_about);
        Host.run(100);
        String store = "https://play.google.com/store/apps/details?id=ru.aldenix.radio";

        activity.findViewById(R.id.write_us_btn).performClick();
        // The email intent arrives wrapped as the EXTRA_INTENT of the started intent, the way a
        // chooser carries it.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Радио 1.8 (18)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.rate_us_btn).performClick();
        Host.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(50);
        // The positive button opens the store link and records the rating in the preferences.
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MainUtil.getShare(app).getBoolean(MainUtil.PREF_RATED, false));

        activity.findViewById(R.id.share_us_btn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the same store link that rating opens.
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.privacy_policy_btn).performClick();
        // The privacy policy opens its address directly, with no chooser around it.
        assertEquals("http://station.example/privacy_policy?android", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

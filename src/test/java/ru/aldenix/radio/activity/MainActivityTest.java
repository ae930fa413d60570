/*
 * Robolectric tests of the main screen. The first checks that each navigation item shows its own
 * screen and that the song search screen takes its query. The second covers ads and the ad-removal
 * purchase: the banner at start, the error toast from an unpaid purchase, and a dialog on every
 * fortieth pause press. It also checks purchase updates turning ads off and on, and a stored flag
 * that leaves the next launch without a banner.
 */
package ru.aldenix.radio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.AboutFragment;
import ru.aldenix.radio.fragment.FileFragment;
import ru.aldenix.radio.fragment.PlaylistFragment;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.fragment.SongFragment;
import ru.aldenix.radio.host.Host;
import ru.aldenix.radio.util.AdsUtil;
import ru.aldenix.radio.util.BillingUtil;
import ru.aldenix.radio.util.MainUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensEachScreenAndTheSongSearch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof RadioFragment);
        // The banner container starts with exactly one child.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.adViewContainer)).getChildCount());

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // items and screens are matched by index. Each selected item must leave its own fragment
        // class in the container, with its view created.
        int[] items = {R.id.nav_playlist, R.id.nav_files, R.id.nav_about};
        Class<?>[] screens = {PlaylistFragment.class, FileFragment.class, AboutFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            Host.run(50);
            assertEquals(screens[i], shown(activity).getClass());
            assertNotNull(shown(activity).getView());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongActivity.class).putExtra("query", "abc");
        SongActivity songActivity = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        assertTrue(songActivity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SongFragment);
        // The song search titles its screen with the query it was opened with.
        assertEquals("Поиск: abc", songActivity.getTitle().toString());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void bannerInterstitialEveryFortiethPauseAndTheAdsPurchase() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout banner = activity.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());

        // the store here answers unpaid
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 0 is the only item onCreateOptionsMenu adds, so this starts the purchase flow. With
        // the store answering unpaid, the error toast is the expected result.
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(activity.getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());

        View pause = activity.findViewById(R.id.pauseBtn);
        // Starting at 1 makes this 39 presses, and none of them may show a dialog; the 40th press
        // below must show one.
        for (int i = 1; i < 40; i++) pause.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        pause.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The activity's private billingUtil field is read by reflection, so the test can feed it
        // purchase updates as the store would.
        BillingUtil billing = ReflectionHelpers.getField(activity, "billingUtil");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A purchased, acknowledged ads_disable purchase turns ads off and takes the banner out of
        // its container.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\": \"ads_disable\", \"purchaseState\": 0, \"acknowledged\": true}", "")));
        assertTrue(AdsUtil.isAdsDisabled(activity));
        assertEquals(0, banner.getChildCount());
        // The same product reported in raw state 4 clears the ads-disabled flag again.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(
                "{\"productId\": \"ads_disable\", \"purchaseState\": 4}", "")));
        assertFalse(AdsUtil.isAdsDisabled(activity));

        // With the ads_disable preference already true, a freshly built activity adds no banner.
        MainUtil.getShare(activity).edit().putBoolean("ads_disable", true).apply();
        MainActivity noAds = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((FrameLayout) noAds.findViewById(R.id.adViewContainer)).getChildCount());
    }
}

/*
 * Hosts four screens under a bottom navigation, putting a new fragment into the container on each
 * selection, with radio as the default. At start it records the first-run time in Constants and in
 * the preferences. It then loads the ads and creates the billing helper. The options menu's single
 * item uses that helper for the ad-removal purchase, and onDestroy calls destroy on it.
 */
package ru.aldenix.radio.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.aldenix.radio.Constants;
import ru.aldenix.radio.R;
import ru.aldenix.radio.fragment.AboutFragment;
import ru.aldenix.radio.fragment.FileFragment;
import ru.aldenix.radio.fragment.PlaylistFragment;
import ru.aldenix.radio.fragment.RadioFragment;
import ru.aldenix.radio.util.AdsUtil;
import ru.aldenix.radio.util.BillingUtil;
import ru.aldenix.radio.util.MainUtil;

/**
 * The app's screen: radio, playlist, files and about under a bottom navigation, with the banner
 * at the bottom.
 */
public class MainActivity extends AppCompatActivity {

    private BillingUtil billingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Время первого запуска: сохраняется при первом старте
        SharedPreferences share = MainUtil.getShare(this);
        // The stored time is read with now as the default and written straight back. The first
        // launch therefore saves its own time, and every later launch keeps that first value.
        Constants.FIRST_RUN_TIME = share.getLong(MainUtil.PREF_FIRST_RUN_TIME, System.currentTimeMillis());
        share.edit().putLong(MainUtil.PREF_FIRST_RUN_TIME, Constants.FIRST_RUN_TIME).apply();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(item -> showScreen(item.getItemId()));
        // On recreation the fragment manager has already restored the screen that was shown;
        // replacing it here would reset it to radio.
        if (savedInstanceState == null) {
            showScreen(R.id.nav_radio);
        }

        AdsUtil.loadAds(this);
        billingUtil = new BillingUtil(this);
    }

    /**
     * Any id other than the three listed, nav_radio included, shows the radio screen. Returning
     * true lets the navigation mark the item as selected.
     */
    private boolean showScreen(int itemId) {
        Fragment fragment;
        if (itemId == R.id.nav_playlist) {
            fragment = new PlaylistFragment();
        } else if (itemId == R.id.nav_files) {
            fragment = new FileFragment();
        } else if (itemId == R.id.nav_about) {
            fragment = new AboutFragment();
        } else {
            fragment = new RadioFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.disable_ads).setOnMenuItemClickListener(item -> {
            billingUtil.launchPurchaseFlow("ads_disable", "ads_disable_subscription");
            return true;
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        billingUtil.destroy();
        super.onDestroy();
    }
}

/*
 * Shows and hides the app's banner and interstitial ads, gated by a boolean ads_disable flag in
 * the default shared preferences. loadAds builds one adaptive banner inside the activity's
 * adViewContainer the first time, then requests an ad into it; when the flag is set, it removes
 * the banner instead. disableAds writes the flag and reruns loadAds when ads are being turned off.
 * Interstitials go through showRandomIntersAds, which checks a persisted interval counter and then
 * a ten-minute cooldown kept in a static timestamp shared by all callers.
 */
package ru.aldenix.radio.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ru.aldenix.radio.R;

public class AdsUtil {

    /**
     * The banner reused across calls; it sits in adViewContainer, so an empty container means a
     * new one must be built.
     */
    private static AdView adView;
    /**
     * Wall-clock millis of the last interstitial request; the starting 0 lets the first request
     * through at once.
     */
    private static long interstitialAdsShowedAt = 0;

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final long INTERSTITIAL_MIN_INTERVAL = 10 * 60 * 1000;

    public static void loadAds(final Activity activity) {
        final FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainer);
        if (isAdsDisabled(activity)) {
            // With ads off, the attached banner is detached and the reference dropped, so the next
            // enabled call builds a fresh one.
            if (adViewContainer.getChildCount() > 0) adViewContainer.removeView(adView);
            adView = null;
            return;
        }

        // A banner is created only when the container is empty, so repeated calls reuse the
        // attached view and just request a new ad.
        if (adViewContainer.getChildCount() == 0) {
            adView = new AdView(activity);
            adView.setAdUnitId(activity.getString(R.string.banner_bottom_id));
            adView.setAdSize(getAdSize(activity));
            adViewContainer.addView(adView);
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        // The callbacks keep this banner, since disabling ads clears the static field meanwhile.
        final AdView banner = adView;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // A failed load hides the banner so the container takes no space.
                banner.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The flag is checked again here because it can turn on while the request is in
                // flight; a banner that loads after that stays hidden.
                if (banner.getVisibility() != View.VISIBLE && !isAdsDisabled(activity))
                    banner.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(adRequest);
    }

    private static void showInterstitalAds(final Context context) {
        if (AdsUtil.isAdsDisabled(context)) return;
        // Returns while fewer than 600000 ms have passed since the last request; e.g. last at
        // 100000 and now 600000 gives 700000 > 600000, so nothing is loaded.
        if (AdsUtil.interstitialAdsShowedAt + INTERSTITIAL_MIN_INTERVAL > System.currentTimeMillis()) return;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, context.getString(R.string.inter_banner_id),
                adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                // show needs an Activity, so the context passed in must be one for this cast to
                // succeed.
                interstitialAd.show((Activity) context);
            }
        });

        // The timestamp is set when the load is requested, not when the ad shows, so a failed or
        // slow load still starts the cooldown.
        AdsUtil.interstitialAdsShowedAt = System.currentTimeMillis();
    }

    public static void showRandomIntersAds(final Context context, final String counterName,
                                    final int maxCount) {
        // intervalCounter stores this under random_counter_inters_ads_count_ plus the name; with
        // maxCount 3, an interstitial is attempted on every third call.
        if (MainUtil.intervalCounter(context, "inters_ads_count_" + counterName, maxCount))
            AdsUtil.showInterstitalAds(context);
    }

    static void disableAds(final Activity activity, final boolean disable) {
        // Only turning ads off reloads here; storing false leaves the banner absent until a later
        // loadAds call.
        MainUtil.getShare(activity).edit().putBoolean("ads_disable", disable).apply();
        if (disable) {
            loadAds(activity);
        }
    }

    public static boolean isAdsDisabled(final Context context) {
        return MainUtil.getShare(context).getBoolean("ads_disable", false);
    }

    private static AdSize getAdSize(final Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the pixel width to density-independent units, e.g. 1080 px at density 2.75
        // gives 392 dp, the width the adaptive size is computed from.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

}

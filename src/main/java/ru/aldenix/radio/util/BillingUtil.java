/*
 * Sells ad removal through Google Play Billing and keeps the stored ads-disabled flag in line with
 * what the user owns. The constructor connects a billing client. Once setup succeeds, existing
 * in-app purchases are queried and each one goes through handlePurchase, while an empty list turns
 * the flag back off. launchPurchaseFlow asks for details of two products, and onSkuDetailsResponse
 * picks one and opens the purchase screen. The result arrives in onPurchasesUpdated, which also
 * feeds handlePurchase. Acknowledged ad-removal purchases set the flag through AdsUtil.disableAds;
 * unacknowledged ones are acknowledged first.
 */
package ru.aldenix.radio.util;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.aldenix.radio.R;
import ru.aldenix.radio.activity.MainActivity;

public class BillingUtil implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    private BillingClient billingClient;
    private final MainActivity activity;
    /**
     * Drawn at random once per instance; it only matters when several products come back, where it
     * decides whether the subscription is offered.
     */
    private final boolean subPrefer;

    public BillingUtil(MainActivity activity) {
        this.activity = activity;
        startSetup();
        subPrefer = new Random().nextBoolean();
    }

    private void startSetup() {
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The connection is asynchronous, so billingClient.isReady stays false until this setup
        // finishes; launchPurchaseFlow checks it for that reason.
        billingClient.startConnection(new BillingClientStateListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> {
                        // Acts as a restore step: when nothing is owned, a previously stored
                        // disabled flag is cleared so ads return.
                        if (list.isEmpty() && AdsUtil.isAdsDisabled(activity))
                            AdsUtil.disableAds(activity, false);
                        for (final Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public void launchPurchaseFlow(String skuStringOne, String skuStringTwo) {
        // Without a ready connection no details can be fetched, so the user is told to try again
        // later.
        if (!billingClient.isReady()) {
            activity.runOnUiThread(() -> MainUtil.showToast(activity, R.string.error_try_later, true));
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(skuStringOne);
        skuList.add(skuStringTwo);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Results come back in onSkuDetailsResponse on this same object.
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Null or empty details mean there is nothing to offer, so an error toast is shown and no
        // purchase screen opens.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            activity.runOnUiThread(() -> MainUtil.showToast(activity, activity.getString(R.string.error, 12343250), true));
            return;
        }
        SkuDetails skuDetails = null;

        // One item is used as is. With several, the loop keeps overwriting: e.g.
        // [ads_disable_subscription, ads_disable] yields the subscription when subPrefer is true
        // (break on the first item) and ads_disable when it is false.
        if (skuDetailsList.size() == 1)
            skuDetails = skuDetailsList.get(0);
        else {
            // Takes the subscription if preferred and present, otherwise the last item
            for (SkuDetails details : skuDetailsList) {
                skuDetails = details;
                if (subPrefer && "ads_disable_subscription".equals(details.getSku())) {
                    break;
                }
            }
        }

        if (skuDetails == null)
            activity.runOnUiThread(() -> MainUtil.showToast(activity, activity.getString(R.string.error, 435123), true));
        else {
            final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails).build();
            // Opens the Play purchase screen; its outcome is delivered to onPurchasesUpdated.
            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null list is skipped even when the response code is OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases)
                handlePurchase(purchase);

        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED
                && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Cancelling or already owning the item shows nothing; any other failure shows a
            // try-later message.
            activity.runOnUiThread(() -> MainUtil.showToast(activity, R.string.error_try_later, true));
        }
    }

    private void handlePurchase(Purchase purchase) {
        // A purchase in any state other than PURCHASED, such as pending, clears the flag so ads
        // come back until it completes.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (AdsUtil.isAdsDisabled(activity))
                AdsUtil.disableAds(activity, false);
            return;
        }

        // When ads are already off, nothing more happens, so an applied purchase is not
        // acknowledged or announced again.
        if (AdsUtil.isAdsDisabled(activity)) return;
        for (String purchaseSkus : purchase.getSkus()) {
            switch (purchaseSkus) {
                case "ads_disable_subscription":
                case "ads_disable":
                    // Already acknowledged purchases only set the flag, without a new
                    // acknowledgement or the success toast.
                    if (purchase.isAcknowledged()) {
                        AdsUtil.disableAds(activity, true);
                        continue;
                    }
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // Both outcomes post to the UI thread, since disableAds leads to loadAds,
                    // which changes views.
                    billingClient.acknowledgePurchase(params, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            activity.runOnUiThread(() -> {
                                MainUtil.showToast(activity, "Реклама успешно отключена", true);
                                // The flag is set only after a confirmed acknowledgement for a new
                                // purchase.
                                AdsUtil.disableAds(activity, true);
                            });
                        } else {
                            activity.runOnUiThread(() ->
                                    MainUtil.showToast(activity, "Ошибка при отключении рекламы", true));
                        }
                    });

            }
        }
    }
}

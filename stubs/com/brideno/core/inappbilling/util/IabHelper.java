/*
 * Stand-in for the Google Play in-app billing helper (IabHelper of the billing "util" package), which needs the
 * Play Store's billing service: that can't be had here. This store answers unpaid: a purchase flow ends unpaid and
 * an inventory holds no purchase, unless a test's own call (allowNextPurchase) lets one SKU's next purchase
 * succeed; from then on the inventory holds that purchase, as the store would.
 */
package com.brideno.core.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private static final Set<String> nextPurchaseSucceeds = new HashSet<String>();
    private static final Set<String> owned = new HashSet<String>();

    /** For tests only: the next purchase of this SKU succeeds. */
    public static void allowNextPurchase(String sku) {
        nextPurchaseSucceeds.add(sku.toLowerCase());
    }

    /** For tests only: forgets every purchase. */
    public static void reset() {
        nextPurchaseSucceeds.clear();
        owned.clear();
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(owned));
    }

    public void flagEndAsync() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (nextPurchaseSucceeds.remove(sku.toLowerCase())) {
            owned.add(sku.toLowerCase());
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid: no store here"), new Purchase(sku, extraData));
        }
    }

    /** Purchase flows end at once here, so no activity result belongs to one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}

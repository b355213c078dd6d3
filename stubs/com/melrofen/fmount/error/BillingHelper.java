/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers unpaid.
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends without a purchase.
 */
package com.melrofen.fmount.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class BillingHelper {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    private int purchaseRequestCode = -1;

    public BillingHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void setDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    /** No store here: the flow ends at once, unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseResultListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        listener.onPurchaseResult(new BillingResult(RESULT_BILLING_UNAVAILABLE,
                "The store is not available on this device"), null);
    }

    /** Handles only the request code of its own purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        purchaseRequestCode = -1;
        return true;
    }

    public void dispose() {
    }
}

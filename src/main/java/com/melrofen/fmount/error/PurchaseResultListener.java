/*
 * Handles the result of a purchase flow. A completed premium purchase sets the pref_p preference
 * and calls back the listener; any other result shows a dialog with the billing message.
 */
package com.melrofen.fmount.error;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.melrofen.fmount.R;
import com.melrofen.fmount.utils.MountUtils;

/** Takes the end of a purchase flow: a bought premium is stored and reported, anything else is explained. */
public class PurchaseResultListener {

    public interface PurchaseListener {
        void onPurchaseFinished();
    }

    private final Activity activity;
    private final PurchaseListener listener;

    public PurchaseResultListener(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onPurchaseResult(BillingResult result, Purchase purchase) {
        // Success needs all four checks: a successful billing result, a non-null purchase, the
        // "premium" SKU and purchase state 0. Anything else, such as another SKU, falls through to
        // the failure dialog.
        if (result.isSuccess() && purchase != null && "premium".equals(purchase.getSku())
                && purchase.getPurchaseState() == 0) {
            // apply writes the preference asynchronously, and the listener is called only after
            // the flag is stored in the editor.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_p", true).apply();
            listener.onPurchaseFinished();
        } else {
            MountUtils.showMessageDialog(String.format(activity.getString(R.string.purchase_failed),
                    result.getMessage()), activity);
        }
    }
}

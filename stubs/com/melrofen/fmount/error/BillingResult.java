/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers unpaid.
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends without a purchase.
 */
package com.melrofen.fmount.error;

public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}

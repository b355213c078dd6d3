/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers unpaid.
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends without a purchase.
 */
package com.melrofen.fmount.error;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }
}

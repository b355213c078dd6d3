/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it answers unpaid.
 * Setup succeeds, the inventory holds no purchase and a purchase flow ends without a purchase.
 */
package com.melrofen.fmount.error;

public class Inventory {
    /** The purchase of the given product, or null: this stand-in holds none. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}

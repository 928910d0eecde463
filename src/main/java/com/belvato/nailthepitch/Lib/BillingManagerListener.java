/*
 * Callback that receives BillingManager's PURCHASE_STATE codes when a purchase changes.
 */
package com.belvato.nailthepitch.Lib;

public interface BillingManagerListener {
    public void onPurchaseUpdate(int state);
}

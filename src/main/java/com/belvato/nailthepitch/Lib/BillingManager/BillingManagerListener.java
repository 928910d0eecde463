package com.belvato.nailthepitch.Lib.BillingManager;

/**
 * Hears the outcome of BillingManager's purchase flow (PF_ codes) and restore flow (RPF_ codes),
 * on the UI thread.
 */
public interface BillingManagerListener {
    void purchaseFlowStateListener(int resultCode);

    void restorePurchaseFlowStateListener(int resultCode);
}

/*
 * Receives the asynchronous product-details response to the Pro version query and hands the
 * product list back to the BillingManager that created it.
 */
package com.belvato.nailthepitch.Lib.BillingManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

class ProductDetailsListener implements  ProductDetailsResponseListener {
    final BillingManager billingManager;
    ProductDetailsListener (final BillingManager billingManager) {
        this.billingManager = billingManager;
    }
    public void onProductDetailsResponse (BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        // A non-OK response is dropped, leaving the manager without details, so both flows keep
        // returning their network error code.
        if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK)
            billingManager.setAvailableProductDetails (queryProductDetailsResult.getProductDetailsList ());
    }
}

/*
 * Wraps the Play Billing client for one in-app product, the pro version, behind a shared instance.
 * Construction builds the client and connects. Once connected, the product's SkuDetails are
 * fetched asynchronously, and only when both steps have succeeded does isBillingClientReady allow
 * purchaseProVersion and queryPurchases to go ahead. Purchase results arrive in
 * onPurchasesUpdated; completed purchases not yet acknowledged get acknowledged, and outcomes
 * reach the current BillingManagerListener as PURCHASE_STATE_* codes.
 */
package com.belvato.nailthepitch.Lib;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Result codes from purchaseProVersion; queryPurchases also returns CLIENT_NOT_READY.
     */
    public static int OK = 0;
    public static int CLIENT_NOT_READY = 1;
    public static int ITEM_ALREADY_OWNED = 2;
    public static int UNKNOWN_ERROR = 3;


    /**
     * States returned by queryPurchases or passed to onPurchaseUpdate; JUST_ACK is only sent
     * through the listener, after an acknowledgement call completes.
     */
    public static int PURCHASE_STATE_PURCHASED = 0;
    public static int PURCHASE_STATE_PURCHASED_JUST_ACK = 1;
    public static int PURCHASE_STATE_PENDING = 2;
    public static int PURCHASE_STATE_PURCHASED_PENDING_ACK = 3;
    public static int PURCHASE_STATE_NO_PREVIOUS_PURCHASE = 4;

    public static String PRO_VERSION_ID = "pro_version";

    private static BillingManager singleton;
    private BillingManagerListener listener;
    private BillingClient billingClient;
    private Context context;
    /**
     * Set only by the connection callback, so it stays false until setup reports OK.
     */
    private boolean billingClientConnected = false;

    /**
     * Filled asynchronously by queryItems; stays null if that query fails or returns no matching
     * product.
     */
    private SkuDetails proSkuDetails = null;

    private BillingManager(Context context, BillingManagerListener listener){
        this.listener = listener;
        this.context = context;

        this.initBillingClient();
    }
    /**
     * The first call creates the instance with its context; later calls keep that context and
     * client and only swap in the new listener, which then receives all later updates.
     */
    public static BillingManager getSharedInstance(Context ctx, BillingManagerListener listener){
        if(singleton == null) {
            singleton = new BillingManager(ctx, listener);
        } else {
            singleton.setListener(listener);
        }

        return singleton;
    }

    public int purchaseProVersion(Activity activity){
        // Launching needs the loaded SkuDetails, so this also fails before queryItems has
        // answered.
        if(!this.isBillingClientReady()) return CLIENT_NOT_READY;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(proSkuDetails)
                .build();

        // This result only says whether the purchase screen could be shown; the purchase outcome
        // itself arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            return ITEM_ALREADY_OWNED;
        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return OK;
        } else {
            return UNKNOWN_ERROR;
        }
    }

    public int queryPurchases(){
        if(!this.isBillingClientReady()) return CLIENT_NOT_READY;

        // Reads the cached in-app purchases; the first pro-version purchase that is purchased or
        // pending decides the result, and purchases in any other state are passed over.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(purchasesResult == null) return PURCHASE_STATE_NO_PREVIOUS_PURCHASE;

        for(Purchase purchase : purchasesResult.getPurchasesList()){
            if(purchase.getSku().equals(PRO_VERSION_ID)){
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    if(purchase.isAcknowledged()){
                        return PURCHASE_STATE_PURCHASED;
                    } else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // Acknowledgement runs asynchronously; its callback reports JUST_ACK
                        // without checking the response code, while this method returns
                        // PENDING_ACK at once.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                if(listener != null){
                                    listener.onPurchaseUpdate(PURCHASE_STATE_PURCHASED_JUST_ACK);
                                }
                            }
                        });

                        return PURCHASE_STATE_PURCHASED_PENDING_ACK;
                    }
                } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    return PURCHASE_STATE_PENDING;
                }
            }
        }

        return PURCHASE_STATE_NO_PREVIOUS_PURCHASE;
    }

    public boolean isBillingClientReady(){
        // All three must hold: a connected client is not ready until proSkuDetails has arrived.
        return billingClient != null && proSkuDetails != null && billingClientConnected;
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A non-OK response, such as a cancelled flow, or a null list is ignored and no listener
        // call is made.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for(Purchase purchase : list){
                if(purchase.getSku().equals(PRO_VERSION_ID)){
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        // Purchases that are already acknowledged produce no listener call here.
                        if(!purchase.isAcknowledged()){
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if(listener != null){
                                        listener.onPurchaseUpdate(PURCHASE_STATE_PURCHASED_JUST_ACK);
                                    }
                                }
                            });
                        }
                    } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                        if(listener != null){
                            listener.onPurchaseUpdate(PURCHASE_STATE_PENDING);
                        }
                    }
                }
            }

        }
    }

    private void setListener(BillingManagerListener listener){
        this.listener = listener;
    }

    private void initBillingClient(){
        // Pending purchases are allowed, which is how the PENDING states can occur; this object
        // receives every purchase update.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup marks the client connected and starts the product lookup, so
                // readiness depends on this callback firing first.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingClientConnected = true;
                    queryItems();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes isBillingClientReady report false; the cached
                // proSkuDetails is kept.
                billingClientConnected = false;
            }
        });
    }

    private void queryItems(){
        // Asks only for the pro version, as an in-app product.
        List<String> skuList = new ArrayList<>();
        skuList.add(PRO_VERSION_ID);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            for(SkuDetails sku : skuDetailsList){
                                // Only details whose id matches PRO_VERSION_ID are stored; other
                                // entries are ignored.
                                if(sku.getSku().equals(PRO_VERSION_ID)){
                                    proSkuDetails = sku;
                                }
                            }
                        }
                    }
                });
    }
}

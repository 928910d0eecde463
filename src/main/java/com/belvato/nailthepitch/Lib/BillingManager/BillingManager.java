/*
 * Wraps the Google Play Billing client for one one-time product, the Pro version, and reports
 * outcomes to a BillingManagerListener. Construction starts the connection, and a successful setup
 * queries the product's details. The purchase and restore entry points refuse to start until that
 * chain has succeeded. Each flow first queries owned in-app purchases. It then either handles an
 * existing Pro purchase, acknowledging it if needed, or, for purchases only, launches the billing
 * UI, whose result returns through onPurchasesUpdated. Every result is posted to the main thread
 * as an integer code.
 */
package com.belvato.nailthepitch.Lib.BillingManager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * One instance per process, created by the first getSharedInstance call; later calls keep it
     * and swap only the listener.
     */
    private static BillingManager singleton;

    private final static String PRO_VERSION_ID = "pro_version";
    /**
     * Has no initializer, so it is 0: the value purchaseFlow_start returns once the flow is under
     * way. Positive codes are outcomes and negative ones are failures, all delivered to
     * purchaseFlowStateListener.
     */
    public static int PF_FLOW_STARTED_SUCCESSFULLY;
    public static int PF_NEW_PURCHASE_SUCCESS = 1;
    public static int PF_NEW_PURCHASE_PENDING = 2;
    public static int PF_PREVIOUS_PURCHASE_RESTORED = 3;
    public static int PF_USER_CANCELED_PURCHASE = 4;
    public static int PF_NETWORK_ERROR = -1;
    public static int PF_UNEXPECTED_ERROR = -2;

    /**
     * Also 0 by default. RPF_ codes go to restorePurchaseFlowStateListener and reuse the PF_
     * values with other meanings: 4 is a user cancel in the purchase flow but no previous purchase
     * here, so a code must be read together with the callback that carried it.
     */
    public static int RPF_FLOW_STARTED_SUCCESSFULLY;
    public static int RPF_NEW_PURCHASE_SUCCESS=1;
    public static int RPF_NEW_PURCHASE_PENDING=2;
    public static int RPF_PREVIOUS_PURCHASE_RESTORED =3;
    public static int RPF_NO_PREVIOUS_PURCHASE = 4;
    public static int RPF_NETWORK_ERROR = -1;
    public static int RPF_UNEXPECTED_ERROR = -2;

    /**
     * Set only by the connection callbacks: true after a successful setup, false after a failed
     * one or a disconnect. isBillingServiceReady checks it.
     */
    private boolean isBillingClientConnected = false;



    private final Context appContext;

    /* This object is used for invoking the in-app-purchase UI. */
    private BillingClient billingClient;
    /* This object is set when response callback for the product detail is received. Then it will be used to launch the billing flow. */
    private ProductDetails availableProductDetails = null;
    /* This is the listener object used to trigger callback to the UI Activity & Fragment */
    private BillingManagerListener billingManagerListener;

    /* ============= Constructors ============*/

    private BillingManager (Context context, BillingManagerListener billingManagerListener) {
        this.billingManagerListener = billingManagerListener;
        // The application context is kept rather than the passed-in one, so the long-lived
        // singleton does not hold on to an Activity.
        this.appContext = (context.getApplicationContext ());

        // The connection starts asynchronously and product details arrive later, so a flow started
        // right after construction returns its network error code.
        initBillingClient ();
    }

    /* =============== User APIs (call from User Interface) =============*/
    /* @Returns:     Will return null if the product details are not available. */
    public String getPriceString () {
        // Details stay null until both the connection and the product query have succeeded. The
        // price is the store-formatted string of the one-time offer.
        if (this.availableProductDetails == null)
            return (null);
        ProductDetails.OneTimePurchaseOfferDetails details = this.availableProductDetails.getOneTimePurchaseOfferDetails ();
        return ((details == null) ? (null) : (details.getFormattedPrice ()));
    }


    public static BillingManager getSharedInstance (Context context, BillingManagerListener billingManagerListener) {
        if (singleton == null) {
            // On later calls the passed context is ignored; only the listener is replaced.
            singleton = new BillingManager(context, billingManagerListener);
        } else {
            singleton.setBillingManagerListener (billingManagerListener);
        }
        return (singleton);
    }

    /* ============== Internal APIs ================ */

    private void initBillingClient () {
        // This object is registered as the PurchasesUpdatedListener, so results of any launched
        // billing flow come back to onPurchasesUpdated. Enabling pending one-time purchases lets a
        // purchase with deferred payment arrive in the PENDING state, which the handlers below
        // report.
        billingClient = BillingClient.newBuilder (appContext)
                .setListener (this)
                .enablePendingPurchases (PendingPurchasesParams.newBuilder ()
                                                .enableOneTimeProducts ().build ())
                .enableAutoServiceReconnection ()
                .build ();

        billingClient.startConnection (new BillingClientStateListener () {
            @Override
            public void onBillingSetupFinished (BillingResult billingResult) {
                // Only an OK setup goes on to fetch product details; any other code leaves the
                // manager not ready.
                if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK) {
                    isBillingClientConnected = true;
                    queryProductDetails ();
                } else {
                    isBillingClientConnected = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected () {
                // After a disconnect, both entry points return their network error code until a
                // setup finishes OK again.
                isBillingClientConnected = false;
            }
        });
    }
    private void setBillingManagerListener (BillingManagerListener billingManagerListener) {
        this.billingManagerListener = billingManagerListener;
    }
    private void queryProductDetails () {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder ()
                .setProductList (ImmutableList.of (QueryProductDetailsParams.Product.newBuilder ()
                        .setProductId (PRO_VERSION_ID)
                        .setProductType (BillingClient.ProductType.INAPP)
                        .build ()))
                .build ();
        // A separate listener class handles the response and calls back into
        // setAvailableProductDetails.
        billingClient.queryProductDetailsAsync (params, new ProductDetailsListener (this));
    }
    /* Called by ProductDetailsListener with the queried products: keeps the Pro version's details. */
    void setAvailableProductDetails (List<ProductDetails> productDetailsList) {
        // If several entries match, the last one wins. A list without the Pro version leaves any
        // earlier value in place.
        for (ProductDetails productDetails : productDetailsList) {
            if (PRO_VERSION_ID.equals (productDetails.getProductId ()))
                this.availableProductDetails = productDetails;
        }
    }
    /* @Returns:    The Pro version's purchase in the list, or null. */
    private Purchase findProVersionPurchase (List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Returns the first purchase whose product list contains the Pro version; a null
                // or empty list yields null.
                if (purchase.getProducts ().contains (PRO_VERSION_ID))
                    return (purchase);
            }
        }
        return (null);
    }

    private boolean isBillingServiceReady () {
        // All three must hold: a client, fetched product details and a live connection. Example:
        // the setup was OK but the details query failed, so availableProductDetails stays null and
        // this returns false.
        return ((billingClient == null) || (availableProductDetails == null) || (!isBillingClientConnected)) ? (false) : (true);
    }



    /* ==================================== supporting PURCHASE FLOW member methods ===============================================*/


    private void purchaseFlow_handlePurchaseResponse (Purchase purchase) {
        // PURCHASED and already acknowledged means the product was owned and settled, so it is
        // reported as restored. PURCHASED but not yet acknowledged is acknowledged first and
        // reported as a success only once that call returns OK.
        if (purchase.getPurchaseState () == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged ())
                purchaseFlow_informListenerOnUIThread (PF_PREVIOUS_PURCHASE_RESTORED);
            else
                purchaseFlow_startAcknowledgeFlow (purchase);
        } else if (purchase.getPurchaseState () == Purchase.PurchaseState.PENDING) {
            purchaseFlow_informListenerOnUIThread (PF_NEW_PURCHASE_PENDING);
        } else {
            // Any other purchase state is reported as an unexpected error.
            purchaseFlow_informListenerOnUIThread (PF_UNEXPECTED_ERROR);
        }
    }

    private void purchaseFlow_startAcknowledgeFlow (Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder ()
                .setPurchaseToken (purchase.getPurchaseToken ())
                .build ();
        // Google Play refunds one-time purchases that stay unacknowledged, so the success code is
        // sent only after acknowledgement returns OK.
        billingClient.acknowledgePurchase (acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener () {
            @Override
            public void onAcknowledgePurchaseResponse (BillingResult billingResult) {
                if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK) {
                    purchaseFlow_informListenerOnUIThread (PF_NEW_PURCHASE_SUCCESS);
                } else {
                    purchaseFlow_informListenerOnUIThread (PF_UNEXPECTED_ERROR);
                }
            }
        });
    }
    /**
     * Billing callbacks may run off the main thread. Posting to a Handler on the main looper makes
     * the listener run on the UI thread, after the current callback has returned.
     */
    private void purchaseFlow_informListenerOnUIThread (final int purchaseFlowResponseCode) {
        (new Handler (Looper.getMainLooper ())).post (new Runnable () {
            @Override
            public void run () {
                billingManagerListener.purchaseFlowStateListener (purchaseFlowResponseCode);
            }
        });
    }
    private void purchaseFlow_launchBillingFlow (Activity activity) {
        // Uses the details fetched at setup, which isBillingServiceReady required to be present
        // when the flow started.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productList = ImmutableList.of (
                BillingFlowParams.ProductDetailsParams.newBuilder ()
                        .setProductDetails (this.availableProductDetails)
                        .build ()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder ()
                .setProductDetailsParamsList (productList)
                .build ();
        // Launch the billing flow
        billingClient.launchBillingFlow (activity, billingFlowParams);
    }

    private void purchaseFlow_queryPurchase (final Activity activityForHostingPaymentUI) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder ()
                .setProductType (BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync (params, new PurchasesResponseListener () {
            @Override
            public void onQueryPurchasesResponse (BillingResult billingResult, List<Purchase> list) {
                // A failed query ends the flow with an unexpected error, and no billing UI is
                // shown.
                if (billingResult.getResponseCode () != BillingClient.BillingResponseCode.OK) {
                    purchaseFlow_informListenerOnUIThread (PF_UNEXPECTED_ERROR);
                    return;
                }
                // An owned Pro version is restored rather than bought again.
                Purchase proVersionPurchase = findProVersionPurchase (list);
                if (proVersionPurchase != null) {
                    purchaseFlow_handlePurchaseResponse (proVersionPurchase);
                } else {
                    // The billing UI is launched from the UI thread.
                    (new Handler (Looper.getMainLooper ())).post (() -> purchaseFlow_launchBillingFlow (activityForHostingPaymentUI));
                }
            }
        });
    }


    /* ==========================================================================================================*/


    /* @Returns:    The request status code will indicate the start of the flow and not the result of the flow. User will need some time
    *               to make the purchase in Payment Processor, therefore, response will always come via Callback method. */
    public int purchaseFlow_start (final Activity activityForHostingPaymentUI) {
        // Returns -1 at once when not ready. Otherwise it returns 0, and the outcome comes later
        // through purchaseFlowStateListener.
        if (isBillingServiceReady () == false)
            return (PF_NETWORK_ERROR);

        purchaseFlow_queryPurchase (activityForHostingPaymentUI);
        return (PF_FLOW_STARTED_SUCCESSFULLY);
    }

    @Override
    public void onPurchasesUpdated (BillingResult billingResult,
        List<Purchase> purchases) {
        // Only purchases containing the Pro version are handled, each through the same state
        // handling as an existing purchase. For example, a new PURCHASED, unacknowledged purchase
        // gets acknowledged and yields code 1.
        if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts ().contains (PRO_VERSION_ID))
                    purchaseFlow_handlePurchaseResponse (purchase);
            }
        } else if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel in the billing UI gives code 4. Every other non-OK result, and an OK result
            // with a null list, gives -2.
            purchaseFlow_informListenerOnUIThread (PF_USER_CANCELED_PURCHASE);
        } else {
            purchaseFlow_informListenerOnUIThread (PF_UNEXPECTED_ERROR);
        }
    }
    /* ===================================== supporting RESTORE PURCHASE FLOW member methods ================================================ */
    private void restorePurchaseFlow_handlePurchaseResponse (Purchase purchase) {
        // Makes the same decisions as the purchase flow, but reports them with RPF_ codes to the
        // restore callback.
        if (purchase.getPurchaseState () == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged ())
                restorePurchaseFlow_informListenerOnUIThread (RPF_PREVIOUS_PURCHASE_RESTORED);
            else
                restorePurchaseFlow_startAcknowledgeFlow (purchase);
        } else if (purchase.getPurchaseState () == Purchase.PurchaseState.PENDING) {
            restorePurchaseFlow_informListenerOnUIThread (RPF_NEW_PURCHASE_PENDING);
        } else {
            restorePurchaseFlow_informListenerOnUIThread (RPF_UNEXPECTED_ERROR);
        }
    }
    private void restorePurchaseFlow_startAcknowledgeFlow (Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder ()
                .setPurchaseToken (purchase.getPurchaseToken ())
                .build ();

        // An owned but unacknowledged purchase is acknowledged here, and code 1 reports that
        // acknowledgement completed it during the restore.
        billingClient.acknowledgePurchase (acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener () {
            @Override
            public void onAcknowledgePurchaseResponse (BillingResult billingResult) {
                if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK) {
                    restorePurchaseFlow_informListenerOnUIThread (RPF_NEW_PURCHASE_SUCCESS);
                } else {
                    restorePurchaseFlow_informListenerOnUIThread (RPF_UNEXPECTED_ERROR);
                }
            }
        });
    }
    /**
     * Posts to the main thread just as the purchase flow does, but calls the restore callback.
     */
    private void restorePurchaseFlow_informListenerOnUIThread (final int restorePurchaseFlowResponseCode) {
        (new Handler (Looper.getMainLooper ())).post (new Runnable () {
            @Override
            public void run () {
                billingManagerListener.restorePurchaseFlowStateListener (restorePurchaseFlowResponseCode);
            }
        });
    }
    private void restorePurchaseFlow_queryPurchase () {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder ()
                .setProductType (BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync (params, new PurchasesResponseListener () {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode () != BillingClient.BillingResponseCode.OK) {
                    restorePurchaseFlow_informListenerOnUIThread (RPF_UNEXPECTED_ERROR);
                    return;
                }
                Purchase proVersionPurchase = findProVersionPurchase (list);
                // Unlike the purchase flow, no billing UI is launched when nothing is owned; the
                // flow ends with code 4.
                if (proVersionPurchase != null) {
                    restorePurchaseFlow_handlePurchaseResponse (proVersionPurchase);
                } else {
                    restorePurchaseFlow_informListenerOnUIThread (RPF_NO_PREVIOUS_PURCHASE);
                }
            }
        });
    }

    /**
     * Returns -1 when not ready, otherwise 0, with the result posted later to
     * restorePurchaseFlowStateListener.
     */
    public int restorePurchaseFlow_start () {
        if (isBillingServiceReady () == false)
            return (RPF_NETWORK_ERROR);

        restorePurchaseFlow_queryPurchase ();
        return (RPF_FLOW_STARTED_SUCCESSFULLY);
    }
}

/*
 * Drives PurchaseActivity's buy and restore buttons against a BillingClient whose static
 * newBuilder is mocked. Each test checks the toast shown, the spinner, the Pro flag kept by
 * UserExperienceManager and how often listeners hear of a Pro change. mockStore wires the mock so
 * each billing callback runs synchronously inside the call that triggers it: connection, product
 * lookup, owned purchases query, billing flow and acknowledgement. Each scenario opens the
 * activity, registers the counting listener with AppStates, clicks, then idles the main looper
 * before reading the latest toast. With no mock in place, both buttons report that the store can
 * not be reached.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.AppStatesListener;
import com.belvato.nailthepitch.Model.UserExperienceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/**
 * Buying and restoring the Pro version through the billing library.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String PURCHASE_SUCCESSFUL = "Thank you! Pro version is on";
    private static final String RESTORED = "Previous purchase found: Pro version restored";
    /**
     * A one-element array lets the anonymous listener raise a count that the test reads. JUnit
     * makes a new test instance, and so a new count, for each test method.
     */
    private final int[] proVersionChanges = new int[1];
    private final AppStatesListener appStatesListener = new AppStatesListener() {
        @Override
        public void operatingStateOnChange(int prevState, int newState) {
        }

        @Override
        public void proVersionStatusChanged() {
            // Counts each proVersionStatusChanged call; operating state changes are ignored.
            proVersionChanges[0]++;
        }
    };

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Mocked purchase of the pro_version product, with the given state and acknowledgement flag.
     */
    private static Purchase purchase(int state, boolean acknowledged) {
        Purchase purchase = mock(Purchase.class);
        when(purchase.getProducts()).thenReturn(Collections.singletonList("pro_version"));
        when(purchase.getPurchaseState()).thenReturn(state);
        when(purchase.isAcknowledged()).thenReturn(acknowledged);
        when(purchase.getPurchaseToken()).thenReturn("token");
        return purchase;
    }

    /**
     * A store that owns the given purchases and answers the billing flow with the given result.
     */
    private static void mockStore(MockedStatic<BillingClient> billingClientClass, List<Purchase> owned,
                                  BillingResult flowResult, List<Purchase> bought) throws Exception {
        BillingClient client = mock(BillingClient.class);
        // RETURNS_SELF makes each chained builder setter return the builder, so the activity's
        // build chain reaches build() whatever options it sets.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, Answers.RETURNS_SELF);
        PurchasesUpdatedListener[] purchasesUpdatedListener = new PurchasesUpdatedListener[1];
        // The purchases listener that the activity registers is kept, so launchBillingFlow can
        // call it back with the flow's outcome.
        when(builder.setListener(any())).thenAnswer(invocation -> {
            purchasesUpdatedListener[0] = invocation.getArgument(0);
            return builder;
        });
        when(builder.build()).thenReturn(client);
        // The stub only holds while the MockedStatic is open. Callers scope it with
        // try-with-resources, so newBuilder is restored afterwards.
        billingClientClass.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);

        // The connection succeeds at once, inside startConnection.
        doAnswer(invocation -> {
            ((BillingClientStateListener) invocation.getArgument(0)).onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).startConnection(any());
        // The billing flow reads the product's own JSON, so the product is a real one.
        Constructor<ProductDetails> productDetailsFromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        // ProductDetails is built from a JSON string through its non-public String constructor,
        // and setAccessible lets reflection call that constructor.
        productDetailsFromJson.setAccessible(true);
        ProductDetails productDetails = productDetailsFromJson.newInstance(
                "{\"productId\":\"pro_version\",\"type\":\"inapp\",\"title\":\"Pro\",\"name\":\"Pro\",\"description\":\"\"}");
        QueryProductDetailsResult productDetailsResult = mock(QueryProductDetailsResult.class);
        when(productDetailsResult.getProductDetailsList()).thenReturn(Collections.singletonList(productDetails));
        // The product query answers with that single product.
        doAnswer(invocation -> {
            ((ProductDetailsResponseListener) invocation.getArgument(1)).onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK), productDetailsResult);
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
        // The owned purchases query hands back the given list; an empty list means nothing is
        // owned.
        doAnswer(invocation -> {
            ((PurchasesResponseListener) invocation.getArgument(1)).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), owned);
            return null;
        }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
        // The flow delivers flowResult and bought to the captured listener before returning, as if
        // the user had finished the store dialog.
        when(client.launchBillingFlow(any(), any())).thenAnswer(invocation -> {
            purchasesUpdatedListener[0].onPurchasesUpdated(flowResult, bought);
            return flowResult;
        });
        // Every acknowledgement succeeds.
        doAnswer(invocation -> {
            ((AcknowledgePurchaseResponseListener) invocation.getArgument(1)).onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).acknowledgePurchase(any(), any());
    }

    private PurchaseActivity open() {
        // setup() takes the activity through create, start and resume before the listener is
        // registered.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        AppStates.getSharedInstance(activity).addListener(appStatesListener);
        return activity;
    }

    private static String lastMessage() {
        // Toasts may be posted to the main looper, so pending work runs before the latest toast is
        // read; null means no toast was shown.
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    private static boolean proVersionOn() {
        return UserExperienceManager.getInstance(RuntimeEnvironment.getApplication()).getIfProVersion();
    }

    @Test
    public void withoutThePlayStoreBuyingAndRestoringCanNotConnect() {
        // There is no static mock here, so the real BillingClient is used.
        PurchaseActivity activity = open();
        activity.findViewById(R.id.purchaseButton).performClick();
        assertEquals("Unable to connect to the Play Store", lastMessage());
        // Clears the first toast so the second assertion can not pass on a stale message.
        ShadowToast.reset();
        activity.findViewById(R.id.restorePurchaseButton).performClick();
        assertEquals("Unable to connect to the Play Store", lastMessage());
        assertFalse(proVersionOn());
        assertEquals(0, proVersionChanges[0]);
    }

    private void buy(List<Purchase> owned, BillingResult flowResult, List<Purchase> bought,
                     String expectedMessage, boolean expectedProVersion) throws Exception {
        try (MockedStatic<BillingClient> billingClientClass = Mockito.mockStatic(BillingClient.class)) {
            mockStore(billingClientClass, owned, flowResult, bought);
            PurchaseActivity activity = open();
            activity.findViewById(R.id.purchaseButton).performClick();
            // By now every callback has run synchronously. The spinner must be hidden whatever the
            // outcome, and the activity finishes exactly when Pro was turned on, with one change
            // notice.
            assertEquals(expectedMessage, lastMessage());
            assertEquals(View.GONE, activity.findViewById(R.id.spinnerOverlay).getVisibility());
            assertEquals(expectedProVersion, proVersionOn());
            assertEquals(expectedProVersion ? 1 : 0, proVersionChanges[0]);
            assertEquals(expectedProVersion, activity.isFinishing());
        }
    }

    @Test
    public void aNewPurchaseIsAcknowledgedAndTurnsProOn() throws Exception {
        // The flow returns a PURCHASED purchase that is not yet acknowledged; the mock answers its
        // acknowledgement with OK.
        buy(Collections.emptyList(), result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, false)),
                PURCHASE_SUCCESSFUL, true);
    }

    @Test
    public void anOwnedPurchaseIsRestoredInsteadOfBoughtAgain() throws Exception {
        // The purchase is already owned and acknowledged, so the purchase button is expected to
        // report a restore; the test gives no flow result or bought list.
        buy(Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, true)), null, null,
                RESTORED, true);
    }

    @Test
    public void aPendingPurchaseDoesNotTurnProOn() throws Exception {
        // A PENDING purchase gets a message but leaves Pro off and the activity open.
        buy(Collections.emptyList(), result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase(Purchase.PurchaseState.PENDING, false)),
                "Your purchase is pending; Pro turns on once it goes through", false);
    }

    @Test
    public void aCancelledPurchaseShowsNothing() throws Exception {
        // A cancelled flow shows no toast at all, so lastMessage returns null.
        buy(Collections.emptyList(), result(BillingClient.BillingResponseCode.USER_CANCELED), null,
                null, false);
    }

    @Test
    public void restoringFindsThePurchaseOrSaysThereIsNone() throws Exception {
        try (MockedStatic<BillingClient> billingClientClass = Mockito.mockStatic(BillingClient.class)) {
            mockStore(billingClientClass, Collections.emptyList(), null, null);
            PurchaseActivity activity = open();
            activity.findViewById(R.id.restorePurchaseButton).performClick();
            assertEquals("No previous purchase found", lastMessage());
            assertFalse(proVersionOn());
        }
        // State from the first half is cleared before a second store is mocked. The counter field
        // is not reset, so its 0 from the first half carries over.
        AppTestSupport.resetApp();
        try (MockedStatic<BillingClient> billingClientClass = Mockito.mockStatic(BillingClient.class)) {
            // An owned purchase that is not yet acknowledged is reported with the purchase message
            // rather than the restore message, and it turns Pro on once.
            mockStore(billingClientClass, Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED, false)), null, null);
            PurchaseActivity activity = open();
            activity.findViewById(R.id.restorePurchaseButton).performClick();
            assertEquals(PURCHASE_SUCCESSFUL, lastMessage());
            assertTrue(proVersionOn());
            assertEquals(1, proVersionChanges[0]);
        }
    }
}

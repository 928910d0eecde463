/*
 * Shows the pro upgrade screen and runs purchase and restore flows through the shared
 * BillingManager, reacting to their results. onCreate gets the billing manager with this activity
 * as its listener and fills in the description, with the price when one is known. Each button
 * handler checks the code returned at once: a network error shows a toast, and a started flow
 * shows the spinner overlay, which the matching listener callback hides before turning the result
 * code into a message. A new or restored purchase sets the pro flag, notifies AppStates and closes
 * the screen.
 */
package com.belvato.nailthepitch;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvato.nailthepitch.Lib.BillingManager.BillingManager;
import com.belvato.nailthepitch.Lib.BillingManager.BillingManagerListener;
import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.UserExperienceManager;
import com.belvato.nailthepitch.Utils.UITools;

public class PurchaseActivity extends AppCompatActivity implements BillingManagerListener {

    private BillingManager billingManager=null;
    private View spinnerOverlay;
    /**
     * The pro flag is set before AppStates is notified, so anything reacting to the notice can
     * already read the new status. The isDestroyed check skips finish when the result arrives
     * after the activity is already gone.
     */
    private void enableProVersion() {
        UserExperienceManager.getInstance(this).turnOnProVersionFlag();
        AppStates.getSharedInstance(this).notifyRestOfTheAppProVersionStatusHasChanged();
        if(!isDestroyed())
        finish();
    }

    public void backButtonOnClick(View v){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // This activity is passed as the BillingManagerListener, so flow results come back through
        // purchaseFlowStateListener and restorePurchaseFlowStateListener below.
        billingManager=BillingManager.getSharedInstance(this, this);
        spinnerOverlay=findViewById(R.id.spinnerOverlay);
        TextView proDesc0=findViewById(R.id.proDesc0);

        String priceStr=billingManager.getPriceString();
        // With no price string the generic one-time-payment text is shown; with one, the text
        // becomes the pro_version string plus " (" + price + ")", e.g. "<pro_version> (<price>)".
        if(priceStr==null)
        {
            proDesc0.setText(R.string.pro_version_one_time_payment);
        }
        else {
            proDesc0.setText(getResources().getString(R.string.pro_version) + " (" + priceStr + ")");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the screen, so full screen mode, keep-screen-on and the
        // bar colour are applied again each time.
        UITools.enterFullScreenMode(this);
        UITools.keepScreenOn(this);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBackground));
    }

    public void purchaseButtonOnClick(View v){
        // Only the network error and started codes are handled here; any other code leaves the
        // screen as it was, with no message and no overlay.
        int errorCode = billingManager.purchaseFlow_start(this);
        if (errorCode == BillingManager.PF_NETWORK_ERROR) {
            Toast.makeText(this, R.string.unable_to_connect_to_play_store, Toast.LENGTH_LONG).show();
        }
        else if (errorCode == BillingManager.PF_FLOW_STARTED_SUCCESSFULLY) {
            // The overlay stays up until purchaseFlowStateListener hides it.
            spinnerOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void purchaseFlowStateListener(int resultCode) {
        // Hiding the overlay before the checks clears it for every result code, including a user
        // cancel and codes not listed here.
        spinnerOverlay.setVisibility(View.GONE);
        if(resultCode==BillingManager.PF_NETWORK_ERROR)
        {
            Toast.makeText(this, R.string.unable_to_connect_to_play_store, Toast.LENGTH_SHORT).show();
        }
        else if(resultCode==BillingManager.PF_UNEXPECTED_ERROR)
        {
            Toast.makeText(this, R.string.purchase_failed_unexpected_error, Toast.LENGTH_LONG).show();
        }
        else if(resultCode==BillingManager.PF_USER_CANCELED_PURCHASE)
        {
            //show nothing for now
        }
        else if(resultCode==BillingManager.PF_NEW_PURCHASE_PENDING)
        {
            Toast.makeText(this, R.string.purchase_pending_message, Toast.LENGTH_LONG).show();
        }
        else if(resultCode==BillingManager.PF_NEW_PURCHASE_SUCCESS)
        {
            Toast.makeText(this, R.string.purchase_successful_message, Toast.LENGTH_LONG).show();
            enableProVersion();
        }
        else if(resultCode==BillingManager.PF_PREVIOUS_PURCHASE_RESTORED)
        {
            Toast.makeText(this, R.string.previous_purchase_found, Toast.LENGTH_LONG).show();
            // A restored purchase unlocks pro exactly as a new one does.
            enableProVersion();
        }
    }

    public void restorePurchaseButtonOnClick(View v){
        // Same pattern as purchaseButtonOnClick, but the restore flow takes no activity and
        // reports with the RPF codes.
        int errorCode = billingManager.restorePurchaseFlow_start();
        if (errorCode == BillingManager.RPF_NETWORK_ERROR) {
            Toast.makeText(this, R.string.unable_to_connect_to_play_store, Toast.LENGTH_LONG).show();
        }
        else if (errorCode == BillingManager.RPF_FLOW_STARTED_SUCCESSFULLY) {
            spinnerOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void restorePurchaseFlowStateListener(int resultCode) {
        // As with purchases, the overlay is hidden first, whatever the result code.
        spinnerOverlay.setVisibility(View.GONE);
        if(resultCode==BillingManager.RPF_UNEXPECTED_ERROR)
        {
            Toast.makeText(this, R.string.purchase_failed_unexpected_error, Toast.LENGTH_LONG).show();
        }
        else if(resultCode==BillingManager.RPF_NO_PREVIOUS_PURCHASE)
        {
            Toast.makeText(this, R.string.no_previous_purchase_found, Toast.LENGTH_LONG).show();
        }
        else if(resultCode==BillingManager.RPF_NEW_PURCHASE_PENDING)
        {
            Toast.makeText(this, R.string.purchase_pending_message, Toast.LENGTH_LONG).show();
        }
        else if(resultCode==BillingManager.RPF_NEW_PURCHASE_SUCCESS)
        {
            Toast.makeText(this, R.string.purchase_successful_message, Toast.LENGTH_LONG).show();
            enableProVersion();
        }
        else if(resultCode==BillingManager.RPF_PREVIOUS_PURCHASE_RESTORED)
        {
            Toast.makeText(this, R.string.previous_purchase_found, Toast.LENGTH_LONG).show();
            enableProVersion();
        }
    }
}

/*
 * STAND-IN for the ad and consent SDKs (not served here). Only the members that AdsFlowRequest and
 * TemplateView call. It reaches no server: the device counts as outside the EEA with consent not
 * required, and every ad load fails as with no ad to serve, so no ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}

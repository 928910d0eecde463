/*
 * STAND-IN for the ad and consent SDKs (not served here). Only the members that AdsFlowRequest and
 * TemplateView call. It reaches no server: the device counts as outside the EEA with consent not
 * required, and every ad load fails as with no ad to serve, so no ad ever loads.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Answers on the main thread, as the SDK does: no consent is needed outside the EEA.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}

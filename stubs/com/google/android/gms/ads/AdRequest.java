/*
 * STAND-IN for the ad and consent SDKs (not served here). Only the members that AdsFlowRequest and
 * TemplateView call. It reaches no server: the device counts as outside the EEA with consent not
 * required, and every ad load fails as with no ad to serve, so no ad ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * start posts the timeout on a main-looper handler, then asks ConsentInformation for an update.
 * The consent callback either reports a user in the EEA, or at an unknown location, whose status
 * is still UNKNOWN, or goes on to loadNativeAd. That builds an AdLoader whose native ad is written
 * into the TemplateView found by R.id.nativeAdTemplate. Every outcome passes through report, which
 * sets outcomeReported and drops the pending timeout, so that flag is the state deciding which
 * single call reaches the listener. The flag is never cleared, so a second start on the same
 * instance can post a timeout but reports nothing further.
 */
package com.belvato.nailthepitch.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belvato.nailthepitch.NativeAdsTemplate.TemplateView;
import com.belvato.nailthepitch.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.function.Consumer;

/**
 * Asks for consent information for the publisher id, then loads one native ad for the ad unit into
 * the activity's TemplateView. The listener hears at most one outcome, on the UI thread: the first
 * failure, or the timeout when it passes first.
 */
public class AdsFlowRequest {
    public interface Listener {
        void failedToLoadConsentInfo();

        void adsFailedToLoad();

        void adsFlowTimedOut();

        void onEuropeanUserWithNoConsentInfo();
    }

    private final Activity activity;
    private final String publisherId;
    private final String adUnitId;
    private final long timeoutInMs;
    private final Listener listener;
    /**
     * Bound to the main looper, so the timeout lambda runs on the UI thread whatever thread start
     * was called on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once true, both report and loadNativeAd return at once.
     */
    private boolean outcomeReported = false;

    public AdsFlowRequest(Activity activity, String publisherId, String adUnitId, long timeoutInMs,
                          Listener listener) {
        this.activity = activity;
        this.publisherId = publisherId;
        this.adUnitId = adUnitId;
        this.timeoutInMs = timeoutInMs;
        this.listener = listener;
    }

    public void start() {
        // Posted before the consent request, so the time spent waiting for consent counts toward
        // timeoutInMs; report removes it.
        handler.postDelayed(() -> report(Listener::adsFlowTimedOut), timeoutInMs);
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(new String[]{publisherId}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only the pair of an EEA-or-unknown location and an UNKNOWN status stops the
                // flow; an UNKNOWN status outside the EEA, or any known status inside it, goes on
                // to load the ad.
                if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
                    report(Listener::onEuropeanUserWithNoConsentInfo);
                } else {
                    loadNativeAd();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                System.out.println("[AdsFlowRequest] consent info failed: " + reason);
                report(Listener::failedToLoadConsentInfo);
            }
        });
    }

    private void loadNativeAd() {
        // When the timeout was reported before consent came back, no ad request is made.
        if (outcomeReported) {
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(nativeAd -> {
                    // Looked up when the ad arrives, so the activity's layout must hold a
                    // TemplateView with this id by then.
                    TemplateView templateView = activity.findViewById(R.id.nativeAdTemplate);
                    templateView.setNativeAd(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        System.out.println("[AdsFlowRequest] ad failed to load: " + loadAdError.getMessage());
                        report(Listener::adsFailedToLoad);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Runs on the UI thread; only the first outcome reaches the listener.
     */
    private void report(Consumer<Listener> outcome) {
        if (outcomeReported) {
            return;
        }
        outcomeReported = true;
        // A null token removes every pending callback and message on this handler, which here is
        // the posted timeout.
        handler.removeCallbacksAndMessages(null);
        outcome.accept(listener);
    }
}

/*
 * Shows a splash screen with a native ad template and a skip button, then opens MainActivity. Pro
 * users, and runs where isTimeToAskForReview is true, go straight on; otherwise an AdsFlowRequest
 * starts with this activity as its listener. Each failure callback shown here, and the skip
 * button, moves on at once. transitionToMainActivity waits on a java.util.Timer and then switches
 * to the UI thread to start MainActivity and finish the splash.
 */
package com.belvato.nailthepitch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvato.nailthepitch.Model.UserExperienceManager;
import com.belvato.nailthepitch.NativeAdsTemplate.TemplateView;
import com.belvato.nailthepitch.Utils.AdsFlowRequest;

import java.util.Timer;

public class SplashScreenActivity extends AppCompatActivity implements AdsFlowRequest.Listener {

    private TemplateView templateView;
    private ImageView smallIcon;

    private Button skipView;
    private CountDownTimer skipCountDownTimer=null;

    /**
     * msTillTransition is in milliseconds, as Timer.schedule expects; every call site here passes
     * 0. Any running skip countdown is cancelled first.
     */
    private void transitionToMainActivity(long msTillTransition) {
        if(skipCountDownTimer != null) {
            skipCountDownTimer.cancel();
        }

        //wait on a background timer, then switch activities on the UI thread
        Activity activity = this;
        // Each call creates its own Timer, and the task cancels that Timer once it runs so the
        // Timer's background thread can end.
        Timer timer = new java.util.Timer();
        timer.schedule(
            new java.util.TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // The TimerTask runs on the Timer's thread, so startActivity and finish are
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            },
            msTillTransition
        );
    }

    @Override
    public void failedToLoadConsentInfo() {
        transitionToMainActivity(0);
    }

    @Override
    public void adsFailedToLoad() {
        transitionToMainActivity(0);
    }

    @Override
    public void adsFlowTimedOut() {
        transitionToMainActivity(0);
    }

    @Override
    public void onEuropeanUserWithNoConsentInfo() {
        transitionToMainActivity(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBackground));
        smallIcon = findViewById(R.id.smallIcon);
        templateView = findViewById(R.id.nativeAdTemplate);

        skipView = findViewById(R.id.skipView);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToMainActivity(0);
            }
        });

        UserExperienceManager userExperienceManager=UserExperienceManager.getInstance(this);
        // Ads are skipped when either condition holds, e.g. a pro user or a run where it is time
        // to ask for a review.
        boolean skipAds = userExperienceManager.getIfProVersion()||userExperienceManager.isTimeToAskForReview();

        if(skipAds){
            transitionToMainActivity(0);
        }
        else{
            AdsFlowRequest adsFlowRequest = new AdsFlowRequest(
                    this,
                    "pub-0000000000000000",
                    "ca-app-pub-0000000000000000/0000000000",
                    9000L,
                    this);
            // After start, the screen stays until a listener callback or the skip button calls
            // transitionToMainActivity.
            adsFlowRequest.start();
        }
    }
}

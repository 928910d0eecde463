/*
 * Starts SplashScreenActivity under Robolectric in three ways: plainly, with pro_version set, and
 * with Skip clicked. Each time assertGoesToMainActivity checks that it launches MainActivity and
 * finishes. One test drives AdsFlowRequest directly and records which callbacks fire. tearDown
 * resets app state after every test.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belvato.nailthepitch.Utils.AdsFlowRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The splash goes on to the main screen through the ads flow, at once for a Pro user, or
 * when Skip is pressed; the ads flow reports one outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed, so one test's changes are not left
        // for the next.
        AppTestSupport.resetApp();
    }

    private static void assertGoesToMainActivity(Activity splash) {
        // getNextStartedActivity takes the intent off the queue, so the one read that returns it
        // must be kept; a one-element array lets the lambda store it.
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 3000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theAdsFlowsOutcomeLeadsToTheMainScreen() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertGoesToMainActivity(splash);
    }

    @Test
    public void aProUserGoesOnAtOnce() {
        // commit writes at once, so the flag is in place before setup starts the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.belvato.nailthepitch", Context.MODE_PRIVATE)
                .edit().putBoolean("pro_version", true).commit();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertGoesToMainActivity(splash);
    }

    @Test
    public void skipLeavesAtOnce() {
        // The activity is only created and started, never resumed, so the click is what sends the
        // splash on.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().start().get();
        splash.findViewById(R.id.skipView).performClick();
        assertGoesToMainActivity(splash);
    }

    @Test
    public void theAdsFlowReportsOneOutcomeOnly() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        ArrayList<String> outcomes = new ArrayList<>();
        new AdsFlowRequest(splash, "pub-0000000000000000", "ca-app-pub-0000000000000000/0000000000", 1000, new AdsFlowRequest.Listener() {
            @Override
            public void failedToLoadConsentInfo() {
                outcomes.add("consent");
            }

            @Override
            public void adsFailedToLoad() {
                outcomes.add("ads");
            }

            @Override
            public void adsFlowTimedOut() {
                outcomes.add("timeout");
            }

            @Override
            public void onEuropeanUserWithNoConsentInfo() {
                outcomes.add("eea");
            }
        }).start();
        // Moves the main looper's clock on by two seconds and runs every task due by then, so a
        // delayed outcome would also be caught and counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The list's text form checks both that exactly one callback fired and that it was
        // adsFailedToLoad.
        assertEquals("[ads]", outcomes.toString());
    }
}

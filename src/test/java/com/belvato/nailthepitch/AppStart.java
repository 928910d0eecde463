package com.belvato.nailthepitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.belvato.nailthepitch.View.FineTunerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: does the host's part, as Android would, and no more. It launches the launcher
 * activity with the microphone allowed and fed a steady tone (-Dtone=440), follows it to the
 * screen it starts, lets the app run about two seconds, prints the note the fine tuner shows and
 * writes a PNG of each screen reached to target/screens/.
 * Run: mvn -q test -Dtest=AppStart [-Dtone=220]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belvato.nailthepitch.androidx-startup");
        double tone = Double.parseDouble(System.getProperty("tone", "440"));
        ShadowAudioRecord.setSource(new AppTestSupport.ToneSource(tone));

        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launchIntent).setup().get();
        AppTestSupport.screenshot(splash, "1-splash");
        Intent[] next = new Intent[1];
        AppTestSupport.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
        System.out.println("Splash screen started: " + next[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppTestSupport.runFor(2000);
        FineTunerView fineTunerView = main.findViewById(R.id.fineTunerView);
        System.out.println("Tone " + tone + " Hz; the fine tuner shows: " + AppTestSupport.fineTunerNote(fineTunerView));
        System.out.println("Screens: " + AppTestSupport.screenshot(main, "2-main").getParentFile().getAbsolutePath());
    }
}

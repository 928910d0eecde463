/*
 * Robolectric tests of two app-wide behaviours. The first checks that the app has installed a
 * CustomizedExceptionHandler as the default handler, then drives a new one directly and checks the
 * saved file and the hand-on. The second builds MainActivity with the microphone allowed and
 * checks that stopping the activity pauses monitoring and brings the native sample rate to 0.
 * resetApp after each test drops the singletons so the next test's application builds its own.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import androidx.startup.InitializationProvider;

import com.belvato.nailthepitch.Lib.JniBridge;
import com.belvato.nailthepitch.Model.AppStates;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import unnamed.CustomizedExceptionHandler;

/**
 * The crash handler that the app installs, and the engine stopping in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void crashHandlerSavesTheStackTraceThenHandsOn() throws Exception {
        // Kept so the finally block can put the app's handler back.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CustomizedExceptionHandler);

        Throwable[] handedOn = new Throwable[1];
        // Must come before the new handler is built, because its constructor captures the current
        // default as the handler it hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        try {
            RuntimeException crash = new IllegalStateException("boom");
            new CustomizedExceptionHandler("StackTraces").uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            File[] saved = new File(Environment.getExternalStorageDirectory(), "StackTraces").listFiles();
            // Expects the folder to hold nothing but the file written by this one call.
            assertEquals(1, saved.length);
            String text = new String(Files.readAllBytes(saved[0].toPath()));
            assertTrue(text.contains("IllegalStateException: boom"));
            // The exception was created in this method, so its frame appears in the printed trace.
            assertTrue(text.contains("crashHandlerSavesTheStackTraceThenHandsOn"));
        } finally {
            // Restored even when an assertion fails, so later tests see the app's handler again.
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void goingToTheBackgroundStopsTheAudioEngine() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Runs the androidx startup initializers, as the host does when the app starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belvato.nailthepitch.androidx-startup");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppStates appStates = AppStates.getSharedInstance(controller.get());
        assertEquals(AppStates.STATE_MONITORING, appStates.getOperatingState());
        // A sample rate above 0 shows the native engine is running.
        assertTrue(JniBridge.getSampleRate() > 0);

        controller.pause().stop();
        // Lets a second of main-looper work run before the state is checked.
        AppTestSupport.runFor(1000);
        assertEquals(AppStates.STATE_MONITORING_PAUSED, appStates.getOperatingState());
        // A delta of 0 demands exactly 0, the value after the engine is deactivated.
        assertEquals(0, JniBridge.getSampleRate(), 0);
    }
}

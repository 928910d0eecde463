package com.belvato.nailthepitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvato.nailthepitch.Lib.BillingManager.BillingManager;
import com.belvato.nailthepitch.Lib.JniBridge;
import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.SettingsManager;
import com.belvato.nailthepitch.View.FineTunerView;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: a tone for the microphone, letting time pass on the main
 * looper, reading the note the fine tuner shows, screenshots, and a fresh app state per test.
 */
public final class AppTestSupport {
    public static final int SAMPLE_RATE = 44100;

    /**
     * A steady sine fed to every AudioRecord read; frequency 0 is silence.
     */
    public static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        public volatile double frequency;
        public volatile double amplitude = 0.5;
        private double phase;

        public ToneSource(double frequency) {
            this.frequency = frequency;
        }

        @Override
        public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = (short) Math.round(amplitude * 32767 * Math.sin(phase));
                phase = (phase + 2 * Math.PI * frequency / SAMPLE_RATE) % (2 * Math.PI);
            }
            return sizeInShorts;
        }
    }

    /**
     * Lets about ms of real time pass, running what falls due on the main looper meanwhile.
     */
    public static void runFor(long ms) {
        long end = System.nanoTime() + ms * 1_000_000;
        while (System.nanoTime() < end) {
            step();
        }
    }

    /**
     * Runs the main looper in real time until the condition holds, for at most timeoutMs.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The note name the fine tuner draws, through its own getKeyText.
     */
    public static String fineTunerNote(FineTunerView fineTunerView) throws Exception {
        Field pitch = FineTunerView.class.getDeclaredField("pitch");
        pitch.setAccessible(true);
        Method getKeyText = FineTunerView.class.getDeclaredMethod("getKeyText", float.class);
        getKeyText.setAccessible(true);
        return (String) getKeyText.invoke(fineTunerView, pitch.getFloat(fineTunerView));
    }

    /**
     * Draws the activity's window into target/screens/name.png.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decorView = activity.getWindow().getDecorView();
        int width = decorView.getWidth() > 0 ? decorView.getWidth() : 480;
        int height = decorView.getHeight() > 0 ? decorView.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The app's singletons outlive a test's application in the host: stop the engine and drop
     * them, so the next test's application builds its own.
     */
    public static void resetApp() throws Exception {
        Field appStates = AppStates.class.getDeclaredField("sharedInstance");
        appStates.setAccessible(true);
        AppStates old = (AppStates) appStates.get(null);
        if (old != null) {
            old.deactivateAudioEngine();
        }
        JniBridge.deactivateNativeAudioEngine();
        appStates.set(null, null);
        for (Class<?> c : new Class<?>[]{SettingsManager.class, BillingManager.class}) {
            Field singleton = c.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        ShadowAudioRecord.clearSource();
    }
}

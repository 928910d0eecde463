/*
 * Each test grants RECORD_AUDIO, feeds one shared ToneSource to every AudioRecord read and builds
 * MainActivity. The AppStates singleton then supplies the operating state, cursor and session.
 * Tests press buttons with performClick, change the tone's frequency or amplitude while the engine
 * keeps reading it, and let real time pass with AppTestSupport. The pitch trace is always copied
 * under the AppStates read lock. tearDown calls resetApp so no engine or singleton carries into
 * the next test.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.SettingsManager;
import com.belvato.nailthepitch.View.FineTunerView;
import com.belvato.nailthepitch.View.PianoRoll.PianoRollScroller;
import com.belvato.nailthepitch.View.PianoRoll.PianoRollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Live pitch, record and play back, the piano roll's tap, the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field rather than a local, so tests can retune the tone mid-run; its frequency and
     * amplitude are volatile for the engine's reading thread.
     */
    private final AppTestSupport.ToneSource tone = new AppTestSupport.ToneSource(440);
    private MainActivity activity;
    private AppStates appStates;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(tone);
        // The source is set first, so the engine's earliest reads already get the tone.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appStates = AppStates.getSharedInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    private ArrayList<Float> trace() {
        // pitchData grows on the engine side, so it is copied under the read lock and the asserts
        // then work on the copy after release.
        appStates.getReadLock();
        ArrayList<Float> pitches = new ArrayList<>(appStates.sessionModel.pitchData);
        appStates.releaseReadLock();
        return pitches;
    }

    /**
     * Tolerance of 0.3 semitones: for example 48.2 matches a target of 48, while 47.6 does not.
     */
    private static boolean anyNear(ArrayList<Float> pitches, float target) {
        for (float p : pitches) {
            if (Math.abs(p - target) < 0.3f) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void monitoringShowsTheSungNoteAndKeepsItsTrace() throws Exception {
        FineTunerView fineTunerView = activity.findViewById(R.id.fineTunerView);
        assertEquals(AppStates.STATE_MONITORING, appStates.getOperatingState());
        // 440 Hz is 12 × log2(440 / 27.5) = 48 semitones, A4; the 220 Hz set next gives 36, A3.
        assertTrue(AppTestSupport.runUntil(() -> note(fineTunerView).equals("A4"), 3000));
        tone.frequency = 220;
        assertTrue(AppTestSupport.runUntil(() -> note(fineTunerView).equals("A3"), 3000));
        ArrayList<Float> pitches = trace();
        // Both notes must be present, so the older A4 pitches stay in the trace after the tone
        // changes.
        assertTrue(anyNear(pitches, 48) && anyNear(pitches, 36));

        // Paused, the trace stops growing and stays to scroll back through.
        activity.findViewById(R.id.monitorButton).performClick();
        assertEquals(AppStates.STATE_MONITORING_PAUSED, appStates.getOperatingState());
        // Size is read after the pause; the same size 300 ms later shows nothing more was
        // appended.
        int size = trace().size();
        AppTestSupport.runFor(300);
        assertEquals(size, trace().size());

        // Paused, a drag to the right scrolls back through the trace.
        PianoRollView pianoRollView = activity.findViewById(R.id.pianoRollView);
        Field scrollerField = PianoRollView.class.getDeclaredField("pianoRollScroller");
        scrollerField.setAccessible(true);
        PianoRollScroller scroller = (PianoRollScroller) scrollerField.get(pianoRollView);
        float before = scroller.getCurrentX();
        long now = SystemClock.uptimeMillis();
        pianoRollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 40 px apart, 20 ms each, carry the finger from x 100 to 500, a drag to the
            // right.
            pianoRollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, 100 + 40 * i, 100, 0));
        }
        pianoRollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 500, 100, 0));
        // The scroller's X falling shows the drag moved the view back through the trace.
        assertTrue("scroller X " + before + " then " + scroller.getCurrentX(), scroller.getCurrentX() < before);
    }

    @Test
    public void silenceBelowTheNoiseGateGivesNoPitch() throws Exception {
        // About -66 dBFS, since 20 × log10(0.0005) ≈ -66.
        tone.amplitude = 0.0005;
        FineTunerView fineTunerView = activity.findViewById(R.id.fineTunerView);
        // What the tone left in the engine's buffer is gone after half a second.
        AppTestSupport.runFor(500);
        // Drops the pitches logged at the loud level, so only samples taken after the drop in
        // level are checked.
        appStates.clearSession();
        AppTestSupport.runFor(1000);
        // A single space is what the tuner's key text gives when there is no pitch.
        assertEquals(" ", AppTestSupport.fineTunerNote(fineTunerView));
        ArrayList<Float> pitches = trace();
        // A non-empty trace keeps the loop from passing with nothing in it: samples were logged,
        // all marked no-pitch.
        assertFalse(pitches.isEmpty());
        for (float p : pitches) {
            assertTrue(p < 0);
        }
    }

    @Test
    public void recordingPlaysBackFromTheCursorToItsEnd() {
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(AppStates.STATE_RECORDING, appStates.getOperatingState());
        // About one second of recording; at 44100 × 2 bytes a second that is about 88200 bytes.
        AppTestSupport.runFor(1000);
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(AppStates.STATE_STOPPED, appStates.getOperatingState());

        appStates.getReadLock();
        File recording = appStates.sessionModel.getRecordingFile();
        long length = appStates.sessionModel.getSessionLengthInMS();
        appStates.releaseReadLock();
        assertTrue(recording.isFile());
        // The wide 700 to 1500 ms window allows for the real-time steps running over or under a
        // second.
        assertTrue("length " + length, length > 700 && length < 1500);
        assertTrue(anyNear(trace(), 48));

        activity.findViewById(R.id.playButton).performClick();
        assertEquals(AppStates.STATE_PLAYING, appStates.getOperatingState());
        // The cursor passing 200 ms shows playback moving forward.
        assertTrue(AppTestSupport.runUntil(() -> appStates.getCursor() > 200, 2000));
        assertTrue(AppTestSupport.runUntil(() -> appStates.getOperatingState() == AppStates.STATE_STOPPED, 3000));
        // After playback stops on its own, the cursor is left at the session's length, so it ran
        // to the very end.
        assertEquals(length, appStates.getCursor());
    }

    @Test
    public void aTapOnThePianoRollMovesTheCursorWhenStopped() {
        activity.findViewById(R.id.recordButton).performClick();
        AppTestSupport.runFor(1500);
        activity.findViewById(R.id.recordButton).performClick();
        // Stopping a recording leaves the cursor at 0.
        assertEquals(0, appStates.getCursor());

        PianoRollView pianoRollView = activity.findViewById(R.id.pianoRollView);
        pianoRollView.update(0);
        AppTestSupport.runFor(100);
        float density = activity.getResources().getDisplayMetrics().density;
        // Time 0 is at the keyboard's edge, 50 dp in; at 70 dp a second, 120 dp is 1 s.
        float x = 120 * density;
        long now = SystemClock.uptimeMillis();
        pianoRollView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        pianoRollView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        // Within 20 ms of the 1000 ms that x should map to.
        assertTrue("cursor " + appStates.getCursor(), Math.abs(appStates.getCursor() - 1000) < 20);
    }

    @Test
    public void settingsSwitchesChangeTheViewsAtOnce() {
        activity.findViewById(R.id.settingsButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch fineTuner = dialog.findViewById(R.id.fineTunerSwitch);
        Switch noteHighlight = dialog.findViewById(R.id.noteHighlightSwitch);
        // The fine tuner starts on.
        assertTrue(fineTuner.isChecked());

        fineTuner.performClick();
        // Checked straight after the click with no looper run, so the switch hides the view at
        // once.
        assertEquals(View.GONE, activity.findViewById(R.id.fineTunerView).getVisibility());
        noteHighlight.performClick();
        SettingsManager settings = SettingsManager.getSharedInstance(activity);
        assertFalse(settings.getFineTunerOn());
        assertFalse(settings.getNoteHighLight());
        // A second click turns it back on and the view shows again.
        fineTuner.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fineTunerView).getVisibility());
    }

    /**
     * Wraps the checked exceptions of the reflective read so it can sit inside the BooleanSupplier
     * passed to runUntil.
     */
    private static String note(FineTunerView fineTunerView) {
        try {
            return AppTestSupport.fineTunerNote(fineTunerView);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

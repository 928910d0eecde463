/*
 * Exercises the audio and math pieces a caller reaches directly: semitone conversion, pitch
 * detection on a synthetic tone, releasing resources of several kinds, recording through
 * AudioEngine and playback through PlaybackEngine. Robolectric stands in for the device. Its
 * shadow AudioRecord is fed a tone, while AudioTrack construction is intercepted with Mockito so
 * the samples written can be counted. Looper driving and the reset of shared state after each test
 * come from AppTestSupport.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.TypedArray;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.belvato.nailthepitch.BlackMagic.FundamentalFrequency;
import com.belvato.nailthepitch.Lib.AudioEngine;
import com.belvato.nailthepitch.Lib.PlaybackEngine;
import com.belvato.nailthepitch.utilities.MathTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.ResourceReleaser;

/**
 * The public calls offered to a caller.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @After
    public void tearDown() throws Exception {
        // Clears the app's shared state so no engine, file or listener carries over into the next
        // test.
        AppTestSupport.resetApp();
    }

    /**
     * A tone with its first four harmonics, as a voice or an instrument has.
     */
    private static float[] tone(double frequency, int size) {
        float[] samples = new float[size];
        for (int i = 0; i < size; i++) {
            for (int harmonic = 1; harmonic <= 4; harmonic++) {
                // Harmonic n has amplitude 0.4/n, so the sum stays within 0.4 × (1 + 1/2 + 1/3 +
                // 1/4) ≈ 0.83, inside the ±1 float range; the sample rate is fixed at 44100 Hz.
                samples[i] += (float) (0.4 / harmonic * Math.sin(2 * Math.PI * harmonic * frequency * i / 44100));
            }
        }
        return samples;
    }

    @Test
    public void frequencyToKeyCountsSemitonesAboveA0() {
        // The key is 12 × log2(f / 27.5): 27.5 Hz is key 0, and 440 Hz is 16 times that, four
        // octaves up, so key 48.
        assertEquals(0f, MathTools.frequencyToKey(27.5f), 1e-4f);
        assertEquals(48f, MathTools.frequencyToKey(440f), 1e-4f);
        // One semitone above 440 Hz gives key 49, checked with a looser tolerance.
        assertEquals(49f, MathTools.frequencyToKey(466.1638f), 1e-3f);
        // Half of 27.5 Hz is one octave down, so keys go negative below A0.
        assertEquals(-12f, MathTools.frequencyToKey(13.75f), 1e-4f);
    }

    @Test
    public void fundamentalFrequencyFindsATonesFrequency() {
        // The buffer size and rate match what tone() produces: 8192 samples at 44100 Hz.
        FundamentalFrequency fundamentalFrequency = new FundamentalFrequency(8192, 44100);
        assertEquals(440f, fundamentalFrequency.getFrequency(tone(440, 8192), 1f), 3f);
        assertEquals(196f, fundamentalFrequency.getFrequency(tone(196, 8192), 1f), 2f);
        // Silence has no fundamental and gives -1.
        assertEquals(-1f, fundamentalFrequency.getFrequency(new float[8192], 1f), 0f);
    }

    @Test
    public void resourceReleaserReleasesEachKindAndRefusesOthers() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        ResourceReleaser.release((AutoCloseable) () -> closed.set(true));
        assertTrue(closed.get());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> { });
        // Release has to wait for the executor to finish, because isTerminated is checked right
        // after it with no wait in the test.
        ResourceReleaser.release(executor);
        assertTrue(executor.isTerminated());
        // The common pool ignores shutdown, so releasing it must leave it running.
        ResourceReleaser.release(ForkJoinPool.commonPool());
        assertFalse(ForkJoinPool.commonPool().isShutdown());

        TypedArray typedArray = RuntimeEnvironment.getApplication().obtainStyledAttributes(new int[]{android.R.attr.textSize});
        ResourceReleaser.release(typedArray);
        // TypedArray.recycle throws when the array is already recycled, so the throw proves that
        // release recycled it.
        try {
            typedArray.recycle();
            fail("released, so recycled already");
        } catch (RuntimeException expected) {
        }

        // Types that release does not know, and null, are refused with IllegalArgumentException.
        for (Object unknown : new Object[]{"text", null}) {
            try {
                ResourceReleaser.release(unknown);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void audioEngineRecordsAFedToneAndReportsItsPitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The record permission is granted before AudioEngine starts recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppTestSupport.ToneSource tone = new AppTestSupport.ToneSource(440);
        AtomicReference<AudioRecord> recorder = new AtomicReference<>();
        // The provider captures each AudioRecord the engine creates, so its state can be checked
        // after stopping, and feeds it the 440 Hz tone.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            recorder.set(audioRecord);
            return tone;
        });
        AudioEngine audioEngine = new AudioEngine(app);
        audioEngine.startRecording(true);
        // 440 Hz is key 48. The looper runs until the reported key is within a quarter semitone of
        // that, or until 3 s have passed.
        assertTrue(AppTestSupport.runUntil(() -> Math.abs(audioEngine.getKey() - 48) < 0.25, 3000));
        AppTestSupport.runFor(200);
        audioEngine.stopRecording();
        // Stopping must release the recorder, which leaves it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.get().getState());

        // 12288 samples of leading silence, then the tone as big-endian 16-bit samples.
        File recording = new File(app.getFilesDir(), "tmp.pcm");
        // The file must hold the silence plus at least 4410 samples, 0.1 s of the tone, at two
        // bytes each.
        assertTrue(recording.length() > (12288 + 4410) * 2);
        // DataInputStream reads big-endian shorts, so this also checks the byte order the file is
        // written in.
        try (DataInputStream in = new DataInputStream(new FileInputStream(recording))) {
            for (int i = 0; i < 12288; i++) {
                assertEquals(0, in.readShort());
            }
            int peak = 0;
            for (int i = 0; i < 4410; i++) {
                peak = Math.max(peak, Math.abs(in.readShort()));
            }
            // The tone's peak is expected at 16384, half of 16-bit full scale, within 100.
            assertEquals(16384, peak, 100);
        }
    }

    @Test
    public void playbackEnginePlaysAFileFromItsOffsetToTheEnd() throws Exception {
        // 44150 samples of the constant value 1000, at 44100 Hz.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "play.pcm");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < 44150; i++) {
                out.writeShort(1000);
            }
            // An odd last byte is no sample.
            out.write(1);
        }
        // The track is the host's: count what the engine writes to it.
        AtomicLong samplesPlayed = new AtomicLong();
        AtomicBoolean stopped = new AtomicBoolean();
        // Every AudioTrack built inside this block is a mock. Its write reports all requested
        // samples as written and adds them to the count, and its stop raises the flag the test
        // waits on.
        try (MockedConstruction<AudioTrack> tracks = Mockito.mockConstruction(AudioTrack.class, (track, context) -> {
            when(track.write(any(short[].class), anyInt(), anyInt())).thenAnswer(invocation -> {
                samplesPlayed.addAndGet((int) invocation.getArgument(2));
                return invocation.getArgument(2);
            });
            doAnswer(invocation -> {
                stopped.set(true);
                return null;
            }).when(track).stop();
        })) {
            PlaybackEngine playbackEngine = new PlaybackEngine();
            // An offset of 500 ms skips 500 × 44.1 = 22050 samples, which leaves 44150 − 22050 =
            // 22100 to play, with the odd byte dropped.
            playbackEngine.startPlaying(file, 500);
            // Playback is expected to stop on its own at the end of the file.
            assertTrue(AppTestSupport.runUntil(stopped::get, 3000));
            assertEquals(22100, samplesPlayed.get());
            playbackEngine.stopPlaying();
            // Each track is released, also when there is nothing to play.
            playbackEngine.startPlaying(new File(file.getParentFile(), "missing.pcm"), 0);
            playbackEngine.stopPlaying();
            // One track is constructed for each startPlaying call, including the one for the
            // missing file.
            assertEquals(2, tracks.constructed().size());
            for (AudioTrack track : tracks.constructed()) {
                verify(track).release();
            }
        }
    }
}

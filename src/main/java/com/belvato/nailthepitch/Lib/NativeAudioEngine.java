package com.belvato.nailthepitch.Lib;

import android.content.Context;

import com.belvato.nailthepitch.Model.SettingsManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The NativeAudioEngine class is essentially a JniBridge wrapper.
 */
public class NativeAudioEngine {
    private class PollingThread extends Thread {
        private final int FFT_SIZE = 4096;
        private final SettingsManager settingsManager;
        private volatile PitchAnalyzer pitchAnalyzer;

        private final float[] floatBuffer = new float[FFT_SIZE];

        // A direct buffer is allocated once so that native code can write to it and we can read
        // from it. The buffer's total byte size must be at least FFT_SIZE * 4 to hold the float data.
        private final FloatBuffer rawFloatBuffer = ByteBuffer.allocateDirect(FFT_SIZE * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        public PollingThread(SettingsManager settingsManager) {
            this.settingsManager = settingsManager;
            final int sampleRate = (int) Math.round(JniBridge.getSampleRate());
            this.pitchAnalyzer = new PitchAnalyzer(FFT_SIZE, sampleRate);
        }

        private void updatePitch() {
            int sampleRate = (int) Math.round(JniBridge.getSampleRate());

            // If sampleRate is <= 0, report no pitch and skip pitch analysis
            if (sampleRate <= 0) {
                // A non-positive rate also leaves the current analyzer in place instead of
                // building one from that rate.
                writeLock.lock();
                mostRecentPitch = -1;
                writeLock.unlock();
                return;
            }

            // Recreate the pitch analyzer if the sample rate has changed
            final int oldSampleRate = pitchAnalyzer.getSampleRate();
            // A new analyzer starts with an all -1 smoothing cache, so smoothing restarts after a
            // sample-rate change.
            if (sampleRate != oldSampleRate) {
                pitchAnalyzer = new PitchAnalyzer(FFT_SIZE, sampleRate);
            }

            // Read directly into the persistent direct float buffer
            JniBridge.readRecentAudio(rawFloatBuffer, rawFloatBuffer.limit());

            // Copy data from the buffer into a float array.
            for (int i = 0; i < FFT_SIZE; ++i) {
                // Absolute get(i) never moves the buffer position, so the same direct buffer is
                // reused on every poll without a rewind. The copy gives getPitch the float[] it
                // expects.
                floatBuffer[i] = rawFloatBuffer.get(i);
            }

            // Update the pitch
            final float newPitch = pitchAnalyzer.getPitch(floatBuffer,
                    settingsManager.getNormalizedNoiseGateThreshold());
            writeLock.lock();
            mostRecentPitch = newPitch;
            writeLock.unlock();
        }

        public void resetPitchAnalyzerCache() {
            pitchAnalyzer.resetPitchCacheUsedForSmoothing();
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                updatePitch();
                try {
                    // Wait for the next try
                    Thread.sleep(8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private final Lock readLock;
    private final Lock writeLock;
    private final PollingThread pollingThread;

    /**
     * This holds semitones relative to 27.5 Hz, or -1 for no pitch. It stays -1 until the first
     * poll writes it, and it is only accessed under readLock or writeLock.
     */
    private float mostRecentPitch = -1;

    public NativeAudioEngine(Context context) {
        JniBridge.initJUCE(context);
        pollingThread = new PollingThread(SettingsManager.getSharedInstance(context));
        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();
        // Started last because updatePitch uses writeLock, and writeLock is only assigned on the
        // lines above, so the thread must not run before them.
        pollingThread.start();
    }

    public void activateEngine() {
        JniBridge.activateNativeAudioEngine();
    }

    public void deactivateEngine() {
        JniBridge.deactivateNativeAudioEngine();
    }

    /**
     * Gets the current pitch (in semitones relative to 27.5Hz), or -1 if there is no valid pitch.
     *
     * @return the current pitch (in semitones relative to 27.5Hz).
     */
    public float getCurrentPitch() {
        readLock.lock();
        final float currentPitch = mostRecentPitch;
        readLock.unlock();
        return currentPitch;
    }

    public long getCursorPosition() {
        return JniBridge.getCursorPosition(false);
    }

    public double getCursorPositionInSecond() {
        return JniBridge.getCursorPositionInSecond(false);
    }

    public void play() {
        JniBridge.play();
    }

    public void record() {
        JniBridge.record();
    }

    public void setCursorPosition(long cursorPosition) {
        JniBridge.setCursorPosition(cursorPosition);
    }

    public void setCursorPositionInSecond(double cursorPosition) {
        JniBridge.setCursorPositionInSecond(cursorPosition);
    }

    public void setPlaybackFile(File playbackFile) {
        // A null file is passed to native code as an empty path, never as null.
        if (playbackFile == null) {
            JniBridge.setPlaybackFile("");
        } else {
            JniBridge.setPlaybackFile(playbackFile.getAbsolutePath());
        }
    }

    /**
     * Stops the audio engine and resets the pitch smoothing cache.
     *
     * @return the string returned by the native engine on stop.
     */
    public String stop() {
        final String recordedFileName = JniBridge.stop();
        // This clears the smoothing cache and the last raw pitch, so pitches from before the stop
        // are neither averaged into nor compared against the first readings that follow.
        pollingThread.resetPitchAnalyzerCache();
        return recordedFileName;
    }
}

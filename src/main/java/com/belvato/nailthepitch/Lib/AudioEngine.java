/*
 * Captures mono 16-bit microphone audio at 44100 Hz on a background thread and publishes a
 * detected pitch that any thread can read through getKey. startRecording clears the published
 * value and starts one polling thread. That thread reads 2048-sample blocks and keeps the latest
 * 8192 samples in a circular buffer. It passes that whole window to PitchAnalyzer with the noise
 * gate from SettingsManager, and can also append the raw samples to tmp.pcm. mostRecentKey is the
 * only state shared across threads and is guarded by a read/write lock.
 */
package com.belvato.nailthepitch.Lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import com.belvato.nailthepitch.Model.SettingsManager;
import com.belvato.nailthepitch.Utils.CircularBuffer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AudioEngine {
    private static final int SAMPLE_RATE = 44100;
    private static final int POLLING_BUFFER_SIZE = 2048;
    private static final int AUDIO_ENGINE_BUFFER_SIZE = 8192;
    private final Lock readLock;
    private final Lock writeLock;
    private final PitchAnalyzer pitchAnalyzer;
    private final Context appContext;
    private final SettingsManager settingsManager;
    /**
     * Published pitch, or -1 when there is none; written only under writeLock, read under
     * readLock.
     */
    private float mostRecentKey;
    /**
     * Replaced by startRecording and cleared by stopRecording, both synchronized on this engine so
     * they cannot interleave.
     */
    private PollingThread audioPollingThread;

    public AudioEngine(Context context) {
        mostRecentKey = -1;
        ReadWriteLock rwLock = new ReentrantReadWriteLock();
        this.readLock = rwLock.readLock();
        this.writeLock = rwLock.writeLock();
        // Sized to the 8192-sample circular window, since each call receives the whole window, not
        // one 2048-sample poll.
        this.pitchAnalyzer = new PitchAnalyzer(AUDIO_ENGINE_BUFFER_SIZE, SAMPLE_RATE);
        this.appContext = context.getApplicationContext();
        this.settingsManager = SettingsManager.getSharedInstance(context);
    }

    /**
     * Deletes the previous tmp.pcm under the app's files folder, so the MODE_APPEND stream opened
     * later starts from an empty file instead of extending the last take.
     */
    private void resetFile() {
        String fileName = appContext.getApplicationInfo().dataDir + "/files/tmp.pcm";
        File f = new File(fileName);

        if (f.exists()) {
            f.delete();
        }
    }

    public float getKey() {
        try {
            this.readLock.lock();
            return mostRecentKey;
        } finally {
            this.readLock.unlock();
        }
    }

    public synchronized void startRecording(boolean enableWriteToDisk) {
        // A thread that has already ended is simply replaced, so a session that exited early, for
        // example without microphone permission, does not block a restart.
        if (audioPollingThread != null && audioPollingThread.isAlive()) {
            System.out.println("[AudioEngine] failed to start recording because there was an existing audioPollingThread that hasn't been shut down properly.");
        } else {
            this.writeLock.lock();
            mostRecentKey = -1;
            this.writeLock.unlock();
            audioPollingThread = new PollingThread(POLLING_BUFFER_SIZE, AUDIO_ENGINE_BUFFER_SIZE, enableWriteToDisk);
            audioPollingThread.start();
        }
    }

    public synchronized void stopRecording() {
        // Exit working thread
        if (audioPollingThread != null) {
            // The flag is only checked between polls, so join may wait for the read in progress to
            // return.
            audioPollingThread.stopRunning();
            try {
                audioPollingThread.join();
                audioPollingThread = null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One recording session that owns its own sample buffers; only mostRecentKey is shared with
     * the engine's callers.
     */
    private class PollingThread extends Thread {
        private final short[] pollingBuffer;
        private final CircularBuffer circularBuffer;
        private final boolean enableWriteToDisk;
        private volatile boolean running;

        public PollingThread(int pollingBufferSize, int circularBufferSize, boolean enableWriteToDisk) {
            pollingBuffer = new short[pollingBufferSize];
            circularBuffer = new CircularBuffer(circularBufferSize);
            this.enableWriteToDisk = enableWriteToDisk;
            running = true;
        }

        public void run() {
            // Without RECORD_AUDIO granted, run ends at once and getKey keeps returning -1.
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // 2048 * 4 = 8192 bytes, room for two polls of 2-byte samples, raised to the
                // device minimum when that is larger.
                int recorderBufferSize = pollingBuffer.length * 4;
                int minSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                if (recorderBufferSize < minSizeInBytes) {
                    recorderBufferSize = minSizeInBytes;
                }
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        recorderBufferSize);
                recorder.startRecording();

                // Reset output file before starting recording
                resetFile();
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                DataOutputStream dos = null;
                if (this.enableWriteToDisk) {
                    try {
                        fos = appContext.openFileOutput("tmp.pcm", Context.MODE_APPEND);
                        bos = new BufferedOutputStream(fos);
                        dos = new DataOutputStream(bos);
                    } catch (Exception e) {
                        System.out.println("Failed to open output io, storing to file has been disabled");
                    }
                    if (dos != null) {
                        try {
                            // Write leading silence before the recorded audio
                            for (int i = 0; i < pollingBuffer.length * 6; i++) {
                                dos.writeShort(0);
                            }
                        } catch (Exception e) {
                            System.out.println("dos.writeShort(pollingBuffer[i]) filed.");
                        }
                    }
                }

                float prevKey = -1;
                while (running) {
                    // Poll for data from mic
                    recorder.read(pollingBuffer, 0, pollingBuffer.length);
                    circularBuffer.storeData(pollingBuffer);
                    if (this.enableWriteToDisk && dos != null) {
                        try {
                            for (short s : pollingBuffer) {
                                dos.writeShort(s);
                            }
                        } catch (Exception e) {
                            System.out.println(" dos.writeShort(pollingBuffer[i]) filed.");
                        }
                    }

                    // Analyze pitch
                    float pitch = pitchAnalyzer.getPitch(circularBuffer.getAllData(), settingsManager.getNoiseGateThreshold());

                    // Write most recent key to model
                    writeLock.lock();
                    if (pitch > 0) {
                        // Add a simple spike detector, if the difference between the current pitch and the last pitch is too large, we assume it's a spike.
                        if (Math.abs(pitch-prevKey) > 7) {
                            mostRecentKey = -1;
                        } else {
                            mostRecentKey = pitch;
                        }
                    } else {
                        mostRecentKey = -1;
                    }
                    // prevKey keeps the raw pitch even when it was rejected, so a lasting jump is
                    // hidden for one poll only.
                    prevKey = pitch;
                    writeLock.unlock();
                }
                recorder.stop();
                recorder.release();

                if (dos != null) {
                    try {
                        // Closing dos first flushes the buffered samples through bos into the
                        // file.
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void stopRunning() {
            running = false;
        }
    }
}

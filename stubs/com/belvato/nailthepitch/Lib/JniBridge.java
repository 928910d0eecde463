/*
 * STAND-IN for the app's native audio engine (a device library that is not part of this
 * project). It keeps the static calls that NativeAudioEngine makes and does their work on the
 * platform's AudioRecord and AudioTrack: it captures mono 16-bit audio at 44100 Hz while active,
 * keeps the newest samples for readRecentAudio, records to a raw mono 16-bit big-endian PCM file
 * (the format WavFileWriter and PlaybackEngine read) and plays such a file from the cursor. It
 * paces itself by the clock, as a device would, because a host may answer reads and writes at once.
 */
package com.belvato.nailthepitch.Lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.belvato.nailthepitch.Utils.CircularBuffer;
import com.belvato.nailthepitch.Utils.FolderAndDiskHelper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class JniBridge {
    private static final int SAMPLE_RATE = 44100;
    /**
     * 10 ms of audio per read or write.
     */
    private static final int CHUNK = SAMPLE_RATE / 100;
    private static final int RING_SIZE = 8192;
    private static final String RECORDING_FILE_NAME = "recording.pcm";

    private static final Object lock = new Object();
    private static Context appContext;
    private static volatile boolean active;
    private static Thread captureThread;
    private static Thread playbackThread;

    /**
     * The newest captured samples, as 16-bit values.
     */
    private static final CircularBuffer recentAudio = new CircularBuffer(RING_SIZE);

    private static DataOutputStream recordingOut;
    private static File recordingFile;
    private static File playbackFile;
    /**
     * In samples: how far the recording or the playback has gone.
     */
    private static long cursor;

    public static void initJUCE(Context context) {
        synchronized (lock) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 0 while the engine is not active, as a device that is not running reports no rate.
     */
    public static double getSampleRate() {
        return active ? SAMPLE_RATE : 0;
    }

    /**
     * Writes the newest count samples in -1..1, oldest first, at the buffer's absolute indices
     * 0..count-1.
     */
    public static void readRecentAudio(FloatBuffer buffer, int count) {
        float[] samples = recentAudio.getAllData();
        int n = Math.min(count, samples.length);
        for (int i = 0; i < n; i++) {
            buffer.put(i, samples[samples.length - n + i] / 32768f);
        }
    }

    public static void activateNativeAudioEngine() {
        synchronized (lock) {
            if (active) {
                return;
            }
            active = true;
            captureThread = new Thread(JniBridge::capture, "JniBridge capture");
            captureThread.start();
        }
    }

    public static void deactivateNativeAudioEngine() {
        Thread thread;
        synchronized (lock) {
            active = false;
            thread = captureThread;
            captureThread = null;
        }
        stop();
        join(thread);
    }

    /**
     * Records from the cursor at 0 into the current session folder, until stop.
     */
    public static void record() {
        stop();
        synchronized (lock) {
            recordingFile = new File(FolderAndDiskHelper.getCurrentSessionFolder(appContext), RECORDING_FILE_NAME);
            try {
                recordingOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));
                cursor = 0;
            } catch (IOException e) {
                e.printStackTrace();
                recordingOut = null;
            }
        }
    }

    /**
     * Plays the playback file from the cursor until its end or stop.
     */
    public static void play() {
        synchronized (lock) {
            if (playbackThread != null || recordingOut != null || playbackFile == null || !playbackFile.isFile()) {
                return;
            }
            File file = playbackFile;
            playbackThread = new Thread(() -> playback(file), "JniBridge playback");
            playbackThread.start();
        }
    }

    /**
     * Ends recording and playback; the cursor stays where they left it.
     *
     * @return the recorded file's path, or "" when nothing was being recorded.
     */
    public static String stop() {
        Thread thread;
        String recordedPath = "";
        synchronized (lock) {
            thread = playbackThread;
            playbackThread = null;
            if (recordingOut != null) {
                try {
                    recordingOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recordingOut = null;
                recordedPath = recordingFile.getAbsolutePath();
            }
        }
        join(thread);
        return recordedPath;
    }

    /**
     * @param withOutputLatency this stand-in has no output latency, so both answers are the same.
     */
    public static long getCursorPosition(boolean withOutputLatency) {
        synchronized (lock) {
            return cursor;
        }
    }

    public static double getCursorPositionInSecond(boolean withOutputLatency) {
        return getCursorPosition(withOutputLatency) / (double) SAMPLE_RATE;
    }

    public static void setCursorPosition(long cursorPosition) {
        synchronized (lock) {
            cursor = Math.max(0, cursorPosition);
        }
    }

    public static void setCursorPositionInSecond(double cursorPosition) {
        setCursorPosition(Math.round(cursorPosition * SAMPLE_RATE));
    }

    public static void setPlaybackFile(String path) {
        synchronized (lock) {
            playbackFile = path.isEmpty() ? null : new File(path);
        }
    }

    private static void capture() {
        AudioRecord recorder = null;
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            int bufferSize = Math.max(CHUNK * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
        }
        short[] chunk = new short[CHUNK];
        long startNanos = System.nanoTime();
        long frames = 0;
        while (active) {
            int n = (recorder != null) ? recorder.read(chunk, 0, CHUNK) : 0;
            if (n <= 0) {
                // No microphone: silence keeps the time going.
                Arrays.fill(chunk, (short) 0);
                n = CHUNK;
            }
            recentAudio.storeData(n == CHUNK ? chunk : Arrays.copyOf(chunk, n));
            synchronized (lock) {
                if (recordingOut != null) {
                    try {
                        for (int i = 0; i < n; i++) {
                            recordingOut.writeShort(chunk[i]);
                        }
                        cursor += n;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            frames += n;
            pace(startNanos, frames);
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
    }

    private static void playback(File file) {
        int bufferSize = Math.max(CHUNK * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        track.play();
        byte[] bytes = new byte[CHUNK * 2];
        short[] chunk = new short[CHUNK];
        long startNanos = System.nanoTime();
        long frames = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            while (true) {
                int n;
                synchronized (lock) {
                    if (playbackThread != Thread.currentThread()) {
                        break;
                    }
                    long totalSamples = in.length() / 2;
                    if (cursor >= totalSamples) {
                        // The end of the file ends the playback.
                        cursor = totalSamples;
                        playbackThread = null;
                        break;
                    }
                    n = (int) Math.min(CHUNK, totalSamples - cursor);
                    in.seek(cursor * 2);
                    in.readFully(bytes, 0, n * 2);
                    cursor += n;
                }
                ByteBuffer.wrap(bytes, 0, n * 2).asShortBuffer().get(chunk, 0, n);
                track.write(chunk, 0, n);
                frames += n;
                pace(startNanos, frames);
            }
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (lock) {
                if (playbackThread == Thread.currentThread()) {
                    playbackThread = null;
                }
            }
        }
        track.stop();
        track.release();
    }

    /**
     * Sleeps until frames samples' worth of time has passed since startNanos.
     */
    private static void pace(long startNanos, long frames) {
        long waitNanos = startNanos + frames * 1_000_000_000L / SAMPLE_RATE - System.nanoTime();
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void join(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

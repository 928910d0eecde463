/*
 * Streams a raw 16-bit PCM file at 44100 Hz to an AudioTrack on a background thread, starting from
 * a given offset in milliseconds. startPlaying launches a StreamingThread unless one is still
 * alive, and stopPlaying signals it and waits for it to finish. The thread writes blocks of up to
 * 4410 samples until the file runs out, it is stopped, or a read fails, fading in the first block.
 */
package com.belvato.nailthepitch.Lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PlaybackEngine {
    private static final int SAMPLE_RATE = 44100;
    /**
     * 4410 samples, a tenth of a second per write.
     */
    private static final int PLAYBACK_BUFFER_SIZE = SAMPLE_RATE / 10;
    private StreamingThread streamingThread;

    public synchronized void startPlaying(File audioFile, long startingPositionInMs) {
        // A call while playback is still running is ignored rather than restarting from the new
        // position.
        if (streamingThread == null || !streamingThread.isAlive()) {
            streamingThread = new StreamingThread(audioFile, startingPositionInMs);
            streamingThread.start();
        }
    }

    public synchronized void stopPlaying() {
        if (streamingThread != null) {
            // Exit working thread
            streamingThread.stopRunning();
            try {
                streamingThread.join();
                streamingThread = null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

    }

    private class StreamingThread extends Thread {
        private final File audioFile;
        private final AudioTrack audioTrack;
        private final short[] buffer = new short[PLAYBACK_BUFFER_SIZE];
        private final long startingPositionInMs;
        private volatile boolean running;

        public StreamingThread(File audioFile, long startingPositionInMs) {
            // Track buffer is 4410 * 2 * 2 = 17640 bytes. The track is built on the caller's
            // thread and released on every exit path of run.
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, buffer.length * 2 * 2, AudioTrack.MODE_STREAM);
            this.startingPositionInMs = startingPositionInMs;
            this.audioFile = audioFile;
            running = true;
        }

        /**
         * 1500 ms becomes 1.5 * 44100 = 66150; the float result is truncated toward zero.
         */
        private long convertMsToSampleIndex(long ms) {
            return (long) ((float)ms / 1000 * SAMPLE_RATE);
        }

        @Override
        public void run() {
            if (!audioFile.exists()) {
                System.out.println("Error: Can't start playback, audio file not found.");
                audioTrack.release();
                return;
            }

            long startingSample = convertMsToSampleIndex(this.startingPositionInMs);

            if (startingSample < 0) {
                startingSample = 0;
            }
            // Index of the last 16-bit sample in the file
            long lastSampleIndex = audioFile.length() / 2 - 1;

            if (startingSample > lastSampleIndex) {
                // Invalid starting position, exiting...
                audioTrack.release();
                return;
            }

            InputStream inputStream;
            BufferedInputStream bufferedInputStream;
            DataInputStream dataInputStream;
            try {
                inputStream = new FileInputStream(audioFile);
                // Each sample is two bytes, so a start of 66150 samples skips 132300 bytes.
                inputStream.skip(startingSample * 2);
                bufferedInputStream = new BufferedInputStream(inputStream);
                dataInputStream = new DataInputStream(bufferedInputStream);
            } catch (Exception e) {
                e.printStackTrace();
                // Can't read audio input, exiting...
                audioTrack.release();
                return;
            }

            audioTrack.play();

            // Fade in during first loop
            boolean firstLoop = true;
            while (running) {
                try {
                    // Playback ends on its own once no whole sample remains.
                    if (dataInputStream.available() > 1) {
                        int i = 0;
                        while (dataInputStream.available() > 1 && i < buffer.length) {
                            buffer[i] = dataInputStream.readShort();
                            i++;
                        }
                        // Fade in over the first buffer to avoid having clicking sound in the beginning of playback.
                        if (firstLoop) {
                            for (int j = 0; j < buffer.length; j++) {
                                // Scales sample j by j / 4410, a linear ramp from silence to
                                // nearly full level.
                                buffer[j] = (short)(buffer[j] * ((float)j / buffer.length));
                            }
                            firstLoop = false;
                        }
                        // Only the i samples read this pass are written; the last pass may be
                        // shorter than the buffer.
                        audioTrack.write(buffer, 0, i);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            audioTrack.stop();
            audioTrack.release();

            try {
                dataInputStream.close();
                bufferedInputStream.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stopRunning() {
            running = false;
        }
    }
}

/*
 * Wraps a headerless file of 16-bit mono 44.1 kHz samples into a playable WAV file. Both public
 * entry points funnel into one internal routine that validates the files, builds the 44-byte RIFF
 * header from the sample count, then copies the samples one by one while reporting progress to the
 * listener. The asynchronous variant runs that routine on AsyncTask's shared executor and reports
 * the outcome through onComplete; the synchronous one lets the typed exception propagate. The
 * listener is called without a null check, so it must not be null.
 */
package com.belvato.nailthepitch.Utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavFileWriter {

    /**
     * Lets callers tell a full disk apart from any other failure.
     */
    public enum WavFileWriterExceptionType {FAILED_DUE_TO_LACK_OF_SPACE, UNEXPECTED_ERROR}
    public static class WavFileWriterException extends Exception {
        public final WavFileWriterExceptionType errorType;
        public WavFileWriterException(WavFileWriterExceptionType errorType, String msg) {
            super(msg);
            this.errorType = errorType;
        }
    }

    /**
     * Both callbacks default to no-ops, so callers override only what they need; they run on
     * whichever thread performs the copy.
     */
    public static abstract class WavFileWriterListener {
        public void onProgressUpdate(float progressRatio) {}
        public void onComplete(boolean success) {}
    }

    public static void createWavAsynclyFromMono_44100_Shorts(final File inputPCMFile, final File outputWavFile, final WavFileWriterListener listener) {
        // Every IOException from the copy is converted to WavFileWriterException inside the
        // routine, so catching that type is enough to report failure.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WavFileWriter.createWavFromMono_44100_Shorts_Internal(inputPCMFile, outputWavFile, listener);
                    listener.onComplete(true);
                } catch (WavFileWriterException e) {
                    listener.onComplete(false);
                }
            }
        });
    }

    /**
     * Runs on the calling thread and reports failure only by throwing; onComplete is never invoked
     * on this path.
     */
    public static void createWavSynclyFromMono_44100_Shorts(final File inputPCMFile, final File outputWavFile, final WavFileWriterListener listener) throws WavFileWriterException {
        WavFileWriter.createWavFromMono_44100_Shorts_Internal(inputPCMFile, outputWavFile, listener);
    }


    private static void createWavFromMono_44100_Shorts_Internal(final File inputPCMFile, final File outputWavFile, final WavFileWriterListener listener) throws WavFileWriterException {

        /* ===== HELPER: create the header ===========================*/
        if (inputPCMFile == null || outputWavFile == null) {
            throw new WavFileWriterException(WavFileWriterExceptionType.UNEXPECTED_ERROR, "Input and output files can not be null");
        }
        if (!inputPCMFile.exists()) {
            throw new WavFileWriterException(WavFileWriterExceptionType.UNEXPECTED_ERROR, "inputPCMFile does not exist");
        }

        final long sampleRate = 44100;
        final long bitsPerSample = 16;
        final long numChannels = 1;
        // Two bytes per sample, so an odd trailing byte is ignored; for example, an 88201-byte
        // file yields 44100 samples.
        final long numSamples = inputPCMFile.length() / 2;

        byte[] header = getHeader(sampleRate, bitsPerSample, numChannels, numSamples);
        // A null header means the data would exceed the 32-bit RIFF size limit.
        if (header == null) {
            throw new WavFileWriterException(WavFileWriterExceptionType.UNEXPECTED_ERROR, "Failed to create wav header");
        }


        /* ===== HELPER: append the "raw file" wav so we get a full .wav file =======*/
        if (outputWavFile.exists()) {
            outputWavFile.delete();
        }
        listener.onProgressUpdate(0.0f);
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        try {
            outputStream = new DataOutputStream(
                    new BufferedOutputStream(
                         new FileOutputStream(outputWavFile)
                    ));
            outputStream.write(header);  // first write file header

            inputStream = new DataInputStream(
                            new BufferedInputStream(
                                new FileInputStream(inputPCMFile)
                            ));

            long samplesCopied = 0;
            // Progress fires about every 1%: 44100 samples give an interval of 441 and 100
            // updates. Below 100 samples the interval is clamped to 1, so the modulus never
            // divides by zero.
            long reportProgressInterval = numSamples / 100;
            if (reportProgressInterval < 1) {reportProgressInterval = 1;}
            while (samplesCopied < numSamples) { // Copy each sample, written as little-endian
                // readShort reads big-endian; the two writes below emit the low byte first, giving
                // the little-endian order WAV requires. Running out of input raises EOFException,
                // which the IOException handler below catches.
                short value = inputStream.readShort();
                outputStream.write((byte) (value & 0xff));
                outputStream.write((byte) ((value >> 8) & 0xff));
                samplesCopied++;
                if (samplesCopied % reportProgressInterval == 0) {
                    listener.onProgressUpdate((float) samplesCopied / numSamples);
                }
            }
            outputStream.flush();
        } catch (IOException e) {
            // A partial output is deleted so no truncated WAV is left behind; the helper's check
            // then decides which error type to report.
            if (outputWavFile.exists()) {
                outputWavFile.delete();
            }
            if (FolderAndDiskHelper.ioExceptionCausedByNoDiskSpace(e)) {
                throw new WavFileWriterException(WavFileWriterExceptionType.FAILED_DUE_TO_LACK_OF_SPACE, "Failed writing to wav file. " + e.getMessage());
            } else {
                throw new WavFileWriterException(WavFileWriterExceptionType.UNEXPECTED_ERROR, "Failed writing to wav file. " + e.getMessage());
            }
        } finally {
            // Close errors are swallowed so they cannot replace the exception thrown above.
            if (inputStream != null) {try{inputStream.close();}catch(IOException e){}}
            if (outputStream != null) {try{outputStream.close();}catch(IOException e){}}
        }
    }

    /**
     * Builds the 44-byte header with every multi-byte field little-endian. Example for one second
     * of audio: 44100 samples give audioDataLen 88200, chunkSize 88236, byteRate 88200 and
     * blockAlign 2.
     */
    private static byte[] getHeader(long sampleRate, long bitsPerSample, long numChannels, long numSamples) {

        // ---  Calculated Data
        // 16 * 1 * 44100 / 8 = 88200 bytes per second.
        long byteRate = (bitsPerSample * numChannels * sampleRate) / 8;         // bytes/sec
        long audioDataLen = (numSamples * numChannels * bitsPerSample) / 8;
        // The RIFF size counts the 44 header bytes minus the 8-byte 'RIFF' tag and size field,
        // giving 36 plus the audio data.
        long header_len = 36;
        long chunkSize = header_len + audioDataLen;
        long blockAlign     = (numChannels * bitsPerSample) / 8;   // 2=16-bit mono, 4=16-bit stereo

        // WAV chunk sizes are stored as unsigned 32-bit values
        if (chunkSize > 0xFFFFFFFFL) {
            System.out.println("[WavFileWriter] Failed to create wav header, file size exceeds wave format's size limit");
            return null;
        }

        // --- Create header with this helper
        return new byte[] {
                'R','I','F','F',
                (byte) (chunkSize & 0xff),              //File size (l-b)
                (byte) ((chunkSize >> 8) & 0xff),
                (byte) ((chunkSize >> 16) & 0xff),
                (byte) ((chunkSize >> 24) & 0xff),
                'W','A','V','E',
                'f','m','t',' ',
                16, 0, 0, 0,               // Length of chunk = 16 (pcm) for the rest of the header.
                1, 0,                      // Format = 1 = PCM
                (byte) (numChannels  &0xff), 0,      //Channel (2 bytes)
                (byte) (sampleRate &0xff), (byte) ((sampleRate >> 8) &0xff),               //sample rate (4 bytes)
                (byte) ((sampleRate >> 16) &0xff), (byte) ((sampleRate >> 24) &0xff),
                (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) &0xff),               //byte rate (4 bytes)
                (byte) ((byteRate >> 16) &0xff), (byte) ((byteRate >> 24) &0xff),
                (byte) (blockAlign  &0xff), (byte) ((blockAlign >> 8) &0xff),
                (byte) (bitsPerSample  &0xff), 0,               // bits per sample
                'd','a','t','a',
                (byte) (audioDataLen & 0xff),                //Data size (l-b)
                (byte) ((audioDataLen >> 8) & 0xff),
                (byte) ((audioDataLen >> 16) & 0xff),
                (byte) ((audioDataLen >> 24) & 0xff)
        };
    }

}

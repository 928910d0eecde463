package com.belvato.nailthepitch.Model;

import java.io.File;
import java.util.ArrayList;

/**
 * One session: its pitch trace (semitones above 27.5 Hz, negative for no pitch, at timestamps in
 * ms) and, once recorded or loaded, its raw mono 16-bit PCM recording at 44100 Hz. Guarded by the
 * AppStates read/write lock.
 */
public class SessionModel {
    private static final int RECORDING_BYTES_PER_SECOND = 44100 * 2;

    public final ArrayList<Float> pitchData;
    public final ArrayList<Long> pitchDataTimestamp;
    private final String sessionName;
    private final File recordingFile;

    public SessionModel(String sessionName, File recordingFile, ArrayList<Float> pitchData,
                        ArrayList<Long> pitchDataTimestamp) {
        this.sessionName = sessionName;
        this.recordingFile = recordingFile;
        this.pitchData = pitchData;
        this.pitchDataTimestamp = pitchDataTimestamp;
    }

    public String getSessionName() {
        return sessionName;
    }

    public File getRecordingFile() {
        return recordingFile;
    }

    /**
     * The recording's length when there is one, otherwise the time of the last pitch.
     */
    public long getSessionLengthInMS() {
        if (recordingFile != null) {
            return recordingFile.length() * 1000 / RECORDING_BYTES_PER_SECOND;
        }
        return pitchDataTimestamp.isEmpty() ? 0 : pitchDataTimestamp.get(pitchDataTimestamp.size() - 1);
    }

    /**
     * Averages the newest maxSamples pitches timed within fromMs..toMs. With skipNoPitch, samples
     * without pitch are passed over; without it, one among them makes the result -1. Returns -1
     * when no pitch is left to average.
     */
    public float getAveragePitch(long fromMs, long toMs, int maxSamples, boolean skipNoPitch) {
        float sum = 0;
        int count = 0;
        for (int i = pitchDataTimestamp.size() - 1; i >= 0 && count < maxSamples; i--) {
            long timestamp = pitchDataTimestamp.get(i);
            if (timestamp > toMs) {
                continue;
            }
            if (timestamp < fromMs) {
                break;
            }
            float pitch = pitchData.get(i);
            if (pitch < 0) {
                if (skipNoPitch) {
                    continue;
                }
                return -1;
            }
            sum += pitch;
            count++;
        }
        return count > 0 ? sum / count : -1;
    }
}

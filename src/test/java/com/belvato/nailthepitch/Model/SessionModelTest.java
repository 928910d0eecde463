/*
 * Checks SessionModel's windowed average pitch and its session length, each model built from
 * parallel pitch and timestamp lists. A pitch of -1 marks a sample with no pitch, and -1 is also
 * what the average gives when no usable sample is left.
 */
package com.belvato.nailthepitch.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The session's average pitch (the piano roll's vertical follow, the fine tuner at the cursor)
 * and its length.
 */
public class SessionModelTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Wraps both arrays in new ArrayLists so the model gets resizable lists; the first constructor
     * argument is left null.
     */
    private static SessionModel session(File recording, Float[] pitches, Long[] timestamps) {
        return new SessionModel(null, recording, new ArrayList<>(Arrays.asList(pitches)),
                new ArrayList<>(Arrays.asList(timestamps)));
    }

    @Test
    public void averagePitchTakesTheNewestPitchesInTheWindow() {
        SessionModel model = session(null,
                new Float[]{10f, 20f, -1f, 30f, 40f, 50f},
                new Long[]{0L, 100L, 200L, 300L, 400L, 500L});
        // Both window ends count: the samples at 100 to 400 are 20, -1, 30 and 40. Skipping -1
        // leaves three, which is fewer than the count of 5, and they average 30.
        assertEquals(30f, model.getAveragePitch(100, 400, 5, true), 0f);
        // A count of 1 keeps only the newest sample in 100–450, the 40 at 400.
        assertEquals(40f, model.getAveragePitch(100, 450, 1, true), 0f);
        // The two newest samples in 0–500 are 40 and 50, so the average is 45.
        assertEquals(45f, model.getAveragePitch(0, 500, 2, true), 0f);
        // Without skipping, a sample with no pitch among them gives none.
        assertEquals(-1f, model.getAveragePitch(100, 400, 5, false), 0f);
        // The only sample in 200–250 has no pitch.
        assertEquals(-1f, model.getAveragePitch(200, 250, 5, true), 0f);
        // No sample falls after 500.
        assertEquals(-1f, model.getAveragePitch(600, 700, 5, true), 0f);
    }

    @Test
    public void lengthIsTheRecordingsOrElseTheLastPitchTime() throws Exception {
        // No samples and no recording give a length of 0.
        assertEquals(0, session(null, new Float[0], new Long[0]).getSessionLengthInMS());
        assertEquals(500, session(null, new Float[]{1f, 2f}, new Long[]{0L, 500L}).getSessionLengthInMS());
        File recording = temporaryFolder.newFile();
        try (RandomAccessFile file = new RandomAccessFile(recording, "rw")) {
            // 1.5 s of mono 16-bit samples at 44100 Hz.
            file.setLength(44100 * 2 * 3 / 2);
        }
        // The file's 132300 bytes are 66150 samples, or 1500 ms, which wins over the last pitch
        // time of 200.
        assertEquals(1500, session(recording, new Float[]{1f}, new Long[]{200L}).getSessionLengthInMS());
    }
}

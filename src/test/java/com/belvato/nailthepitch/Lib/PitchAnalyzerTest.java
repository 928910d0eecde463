package com.belvato.nailthepitch.Lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Pitches are semitones above 27.5 Hz; the analyzer's candidates are 0.2 of a bin apart, so a
 * quarter of a semitone is its precision here.
 *
 * The pitch detection that live pitch rests on: FFT and harmonic scoring, the noise gate, the
 * rejection of sudden jumps and the smoothing cache's reset.
 */
public class PitchAnalyzerTest {

    static float[] sine(double frequency, double amplitude, int size, int sampleRate) {
        float[] samples = new float[size];
        for (int i = 0; i < size; i++) {
            samples[i] = (float) (amplitude * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        return samples;
    }

    @Test
    public void a440HzSineIsA4AtBothWindowSizes() {
        assertEquals(48f, new PitchAnalyzer(8192, 44100).getPitch(sine(440, 0.5, 8192, 44100), 0.2f), 0.25f);
        assertEquals(48f, new PitchAnalyzer(4096, 48000).getPitch(sine(440, 0.5, 4096, 48000), 0.2f), 0.25f);
    }

    @Test
    public void theNoiseGateDropsQuietInput() {
        // About -54 dBFS: under the -45 dBFS of level 0.2, over the -55 dBFS of level 0.
        float[] quiet = sine(440, 0.003, 4096, 48000);
        assertEquals(-1f, new PitchAnalyzer(4096, 48000).getPitch(quiet, 0.2f), 0f);
        assertEquals(48f, new PitchAnalyzer(4096, 48000).getPitch(quiet, 0f), 0.25f);
        assertEquals(-1f, new PitchAnalyzer(4096, 48000).getPitch(new float[4096], 0f), 0f);
    }

    @Test
    public void aJumpOfAnOctaveIsDroppedForOneFrameUntilTheCacheIsReset() {
        PitchAnalyzer analyzer = new PitchAnalyzer(4096, 48000);
        float[] a4 = sine(440, 0.5, 4096, 48000);
        float[] a5 = sine(880, 0.5, 4096, 48000);
        assertEquals(48f, analyzer.getPitch(a4, 0.2f), 0.25f);
        // A5 is 12 semitones up: reported as no pitch once, so the average stays at A4.
        assertEquals(48f, analyzer.getPitch(a5, 0.2f), 0.25f);
        assertEquals(54f, analyzer.getPitch(a5, 0.2f), 0.25f);

        analyzer.resetPitchCacheUsedForSmoothing();
        assertEquals(48f, analyzer.getPitch(a4, 0.2f), 0.25f);
    }
}

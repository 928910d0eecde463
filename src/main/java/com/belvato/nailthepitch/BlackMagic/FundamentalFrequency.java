/*
 * Estimates the fundamental pitch of a block of samples in two passes. getFrequency runs an FFT
 * and picks the spectrum bin whose harmonics score highest against its in-between bins, then
 * converts that bin to Hz and returns -1 outside 20–6000 Hz. Estimates under 1000 Hz are refined
 * by getFinerFrequency, which autocorrelates the raw samples over nearby periods.
 */
package com.belvato.nailthepitch.BlackMagic;

import com.belvato.nailthepitch.Lib.FFT.FFT;

public class FundamentalFrequency {
    private FFT fft;
    private int bufferSize;
    private int sampleRate;

    public FundamentalFrequency(int bufferSize, int sampleRate) {
        fft = new FFT(bufferSize, sampleRate);
        this.bufferSize = bufferSize;
        this.sampleRate = sampleRate;
    }

    public float getFrequency(float[] input, float threshold){
        fft.forward(input);
        float[] magnitude = fft.getSpectrum();

        int index = 0;
        float maxProduct = 0;

        // Bins 4 to 999 are scanned, and the score reads up to bin 1000*3-1 = 2999, so the
        // spectrum must hold at least 3000 values; starting at 4 keeps the lowest sub-harmonic
        // index (4+1)/2-1 = 1 in range.
        for (int i = 4; i < 1000; i++) {
            if (magnitude[i] < threshold) {
                continue;
            }

            // Score the bin by its harmonics, divided by the sub-harmonic bins
            float product = magnitude[i] * magnitude[(i + 1) * 2 - 1] * magnitude[(i + 1) * 3 - 1] / magnitude[(i + 1) / 2 - 1] / magnitude[3 * (i + 1) / 2 - 1];

            // Favour low bins
            if(i < 20)
                product *= 2;

            if (product > maxProduct) {
                index = i;
                maxProduct = product;
            }
        }

        // For example, index 10 with bufferSize 4096 and sampleRate 44100 gives 10/4096*44100 ≈
        // 107.7 Hz; index 0, when no bin scored above zero, gives 0 Hz and so -1.
        final float frequency = ((float)index / bufferSize) * sampleRate;
        if(frequency > 6000 || frequency < 20) {
            return -1;
        }

        return frequency < 1000 ? getFinerFrequency(input, frequency) : frequency;
    }

    // Refines the estimate by searching the period with the highest autocorrelation
    private float getFinerFrequency(float[] input, float freq){
        if(freq < 20) return -1;

        // Candidate periods run from sampleRate/(freq+6) to sampleRate/freq samples: for 100 Hz at
        // 44100 that is about 416 to 441, in 200 rounded steps.
        final float singleCyclePeriod = ((float)1/freq) * sampleRate;
        float singleCyclePeriod2 = ((float)1/(freq+6)) * sampleRate;

        final int localMax = Math.round(singleCyclePeriod);
        final int numTests = 200;
        // The sum spans three periods, so input needs at least length plus the largest period
        // (1323 + 441 = 1764 samples for 100 Hz).
        final int length = localMax * 3;

        // If no period gives a positive sum, the unrefined period localMax is kept.
        int offset = localMax;
        float maxSum = 0;

        for (int i = 0; i < numTests; i++){
            int period = Math.round(i * (singleCyclePeriod - singleCyclePeriod2) / numTests + singleCyclePeriod2);
            float sum = 0;
            for (int j = 0; j < length; j++){
                sum += input[j] * input[j+period];
            }

            if(sum > maxSum){
                offset = period;
                maxSum = sum;
            }
        }

        return (float) sampleRate / offset;
    }
}
